package com.zalviren.fuzztest.values;

import com.zalviren.index.MethodIndex;
import com.zalviren.cover.agent.readwrite.Runtime;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.logging.DebugLoggingFlags;
import com.zalviren.cover.provider.CallProvider;
import com.zalviren.cover.provider.CallResult;
import com.zalviren.cover.provider.DirectCallResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.ProviderDispatch;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.cover.logging.LoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Provides argument candidates, scoring them higher when the target was observed in a failed
 * null-check.
 */
public class NullCheckCandidateSource implements CallProvider {
  private static final Logger LOG = LoggerFactory.getLogger(NullCheckCandidateSource.class);

  private final MethodIndex mappings;

  private final RecordedValuesStore valueStore;

  private final ResultMatcherSettings resolver;

  private final ClassLoaderTypes types;

  public NullCheckCandidateSource(
      ClassLoaderTypes types,
      RecordedValuesStore valueStore,
      ResultMatcherSettings resolver,
      MethodIndex mappings) {
    this.types = types;
    this.resolver = resolver;
    this.mappings = mappings;
    this.valueStore = valueStore;
  }

  /**
   * This provider never suggests; it contributes only through candidates.
   */
  @Override
  public List<CallResult> provide(
      ExecutableInvocation call, ProviderContext callContext) {
    return Collections.emptyList();
  }

  /**
   * Returns at most one candidate, the resolver's best value for the call. It scores 100 and is flagged
   * set-to-null only when this call's field and the context target match a failed null check
   * recorded for the test case. Otherwise it scores 0.
   */
  @Override
  public final List<DirectCallResult> provideFirst(
          ExecutableInvocation call,
          ProviderContext callContext) {
    // - opportunityToSetToNull:
    //      the target of this call was recorded in a failed null-check
    boolean opportunityToSetToNull = false;
    // Without a target there is nothing to match, so no null opportunity is raised.
    if (callContext.getFieldName() != null) {
      Runtime.RecordedValues state = valueStore.valuesFor((TestCase) callContext.getTestCase());
      if (state == null) {
        opportunityToSetToNull = false;
      } else {
        // Collect the members whose null-checks failed.
        Set<Pair<String, String>> failedNullFields =
                state.failedNullChecks.stream()
                        .map(
                                field -> {
                                  // Recorded owners are slash-separated, while the index is looked
                                  // up by dotted names. For example, "a/b/C" becomes "a.b.C".
                                  String owner = field.owner.replaceAll("/", ".");
                                  if (field.isField()) {
                                    return Pair.of(owner, field.member);
                                  } else {
                                    // Methods are matched through the index key built from name
                                    // and descriptor. Methods missing from the index yield null
                                    // and are removed by the filter below.
                                    String keyOf = mappings.methodsOf(owner).get(MethodIdentifier.of(owner, field.member, field.desc));
                                    if (keyOf != null) {
                                      return Pair.of(owner, keyOf);
                                    }
                                  }
                                  return null;
                                })
                        .filter(Objects::nonNull)
                        .collect(StreamCollectors.toSet());
        // The pair compared is the class of the called executable with the context's field.
        opportunityToSetToNull =
            failedNullFields.contains(Pair.of(call.getClassName(), callContext.getFieldName()));
      }
    }

    // Copied to a final local so the lambda below can capture it.
    final boolean setToNull = opportunityToSetToNull;
    int score = (opportunityToSetToNull) ? 100 : 0;
    final List<DirectCallResult> suggestion =
        ProviderDispatch.dispatchDirect(this.resolver, this.types, call, callContext)
            .map(match -> Collections.singletonList(new DirectCallResult(match, score, this, setToNull)))
            .orElse(Collections.emptyList());

    if (DebugLoggingFlags.logProviderSummary) {
      Object[] logArgs = {call, callContext, suggestion};
    }
    return suggestion;
  }
}
