/*
 * Adds concatenated strings to the String values another provider offers. When a String is
 * requested for a target method that takes a single String parameter, the non-empty constant
 * values among the delegate's results are joined in ordered pairs and, if room remains, in
 * triples, up to MAX_COMBINATIONS new strings. These are appended after the delegate's results at
 * priority -5. Any other request returns the delegate's results unchanged.
 */
package com.zalviren.fuzztest.strings;

import com.zalviren.tir.term.executable.Term;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.fuzztest.mocking.TermFactory;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.types.jvm.TirType;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("UnstableApiUsage")
public final class StringCombinationStrategy extends AbstractValueProvider<ProviderContext> {
  private static final int DEFAULT_PRIORITY = -5;
  private static final int MAX_COMBINATIONS = 300;
  private final ResultMatcherSettings delegate;
  private final int priority;
  private final int maxCount;

  public StringCombinationStrategy(ResultMatcherSettings delegate,
                                   ClassLoaderTypes classLoaderTypes,
                                   int maxResults,
                                   int maxRecursiondepth) {
    super(classLoaderTypes);
    this.delegate = delegate;
    // Every instance uses priority -5 and a cap of 300 combinations, whatever the arguments.
    this.priority = DEFAULT_PRIORITY;
    this.maxCount = MAX_COMBINATIONS;
  }

  @Override
  protected List generateValues(final Term invocation, final ProviderContext methodContext) {
    List<ObjectProviderResult> candidates = delegate.provide(invocation, methodContext);

    if (isStringConstructorCall(invocation, methodContext)) {
      // An ordered set: duplicate constants are dropped, and the first-seen order fixes the order
      // of the combinations.
      Set<String> strings = new LinkedHashSet<>();
      for (ObjectProviderResult term : candidates) {
        final Expression step = term.term().result();
        // Only constant handles carry a literal value. Other results and null constants stay in
        // the returned list but are not combined.
        if (!(step instanceof CookieHandle)) {
          continue;
        }
        final CookieHandle constantHandle = (CookieHandle) step;
        if (constantHandle.isNullValue()) {
          continue;
        }
        final String value = constantHandle.getValue().toString();
        // Empty strings are left out, since joining them would only repeat shorter combinations.
        if (!value.isEmpty()) {
          strings.add(value);
        }
      }

      // Example: 3 strings give 9 pairs, fewer than 300, so the 27 triples are added for 36 in
      // all; 7 strings give 49 pairs plus 343 triples, cut to the first 300. With no strings there
      // are no pairs or triples.
      List<List<String>> combinations = new ArrayList<>(Sets.cartesianProduct(strings, strings));
      // Check if its fine to include triples
      if (combinations.size() < maxCount) {
        combinations.addAll(Sets.cartesianProduct(strings, strings, strings));
      }
      // Pairs come first, so truncation drops only triples unless there are 300 or more pairs; 18
      // strings give 324 pairs, no triples are added, and the list is cut to 300.
      if (maxCount < combinations.size()) {
        combinations = combinations.subList(0, maxCount);
      }

      List<String> combinedStrings = new ArrayList<>();
      for (List<String> combination : combinations) {
        // Example: the pair [a, b] becomes "ab".
        combinedStrings.add(String.join("", combination));
      }
      List<ObjectProviderResult> result = new ArrayList<>(candidates);
      result.addAll(TermFactory.createTermsFromObjects(ModelAttributeNames.STRING, combinedStrings, priority, this));
      return result;
    }
    return candidates;
  }

  private static boolean isStringConstructorCall(TirType invocation, ProviderContext mc) {
    if (!ModelAttributeNames.STRING.equals(invocation)) {
      return false;
    }

    final MethodIdentifier target = mc.getMethodIdentifier();
    // Matches a JVM descriptor whose parameter list is exactly one String, such as
    // (Ljava/lang/String;)V; a null identifier means no combining.
    return target != null && target.descriptor.contains("(Ljava/lang/String;)");
  }
}
