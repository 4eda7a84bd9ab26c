package com.zalviren.cover.remote_ai.client.context;

import com.zalviren.analysis.ClassRepository;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.Visibility;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.remote_ai.client.SourceCodeIndex;
import com.zalviren.tir.model.target.ref.TestClassRef;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;

/**
 * Builds a prompt from the stub source code of a class, restricted to its visible methods, and
 * the classes it depends on, limited by an estimated token budget.
 **/
public class MethodSetPrompt implements Prompt {

  private final static Logger log = LoggerFactory.getLogger(MethodSetPrompt.class);

  private final String text;

  public MethodSetPrompt(TestClassRef testClass, ClassRepository classFilter,
                         SourceCodeIndex sourceIndex, String classBeingTested,
                         int maxTokens) {
    // The target class comes from the test class type, not from classBeingTested.
    ClassName targetClass = testClass.getType();
    // The visible methods and constructors are seeded. This list is also what the target stub is
    // stripped down to when it is over budget.
    List<MethodIdentifier> methods =
        classFilter.findMethods(targetClass.getBinaryClassName()::equals).stream()
            .filter(m -> Visibility.isVisible(classFilter.getMethodModifiers(m)))
            .collect(Collectors.toList());
    DependencyCollector collector = new DependencyCollector(
        new NullTypeSource(),
        new ImplementationFinder(classFilter),
        new MethodLookup(classFilter),
        new SignatureClassCollector(classFilter),
        new VisibleDependencyCollector(classFilter, sourceIndex),
        classBeingTested,
        Collections.singletonList(targetClass),
        methods);
    StopWatch depCollection = StopWatch.createStarted();
    collector.collectDependencies();
    depCollection.stop();

    StopWatch stubbing = StopWatch.createStarted();
    StubIndex result = new StubIndex(
        targetClass, collector.getVisitedClasses(),
        collector.getVisitedMethods(), classFilter,
        sourceIndex);
    stubbing.stop();
    StopWatch printing = StopWatch.createStarted();

    StringBuilder prompt = new StringBuilder();
    int length;
    // Requires the target's outermost class among the visited classes, or this is null.
    StubClassBuilder stubClassBuilder = result.getStubsByOutermost().get(targetClass.getOutermostClassName());
    String stubText = stubClassBuilder.unit.toString();
    length = estimateTokens(stubText);
    // A stub under budget is used whole. An oversized one is stripped and appended regardless, so
    // the total can exceed maxTokens.
    if (length < maxTokens) {
      prompt.append(stubText);
    } else {
      // Strip members other than the target methods.
      stubClassBuilder =
          result.getStubsByOutermost().get(targetClass.getOutermostClassName());
      // The builder in the map is changed in place; the methods list holds the visible methods
      // and constructors.
      AstUtils.stripNonTargetMembers(methods, result.getStubsByOutermost().get(targetClass.getOutermostClassName()));
      stubText = stubClassBuilder.unit.toString();
      length = estimateTokens(stubText);
      prompt.append(stubText);
    }
    // The other stubs are measured against what remains after the target stub.
    int totalLength = length;

    // Collect and add the other stubs while they fit into the token budget.
    List<String> truncatedClasses =
        result.getStubsByOutermost().entrySet().stream()
            .filter(entry -> !entry.getKey().equals(targetClass.getOutermostClassName()))
            .map(s -> s.getValue().unit.toString())
            .collect(Collectors.toList());

    prompt.append("\n");
    // Each remaining stub is added only if the running total stays strictly below maxTokens. A
    // skipped stub does not stop smaller later ones from being added.
    for (String truncatedClass : truncatedClasses) {
      if ((length = estimateTokens(truncatedClass)) + totalLength < maxTokens) {
        prompt.append(truncatedClass).append("\n");
        totalLength += length;
      }
    }
    printing.stop();
    log.debug("Estimated tokens: {}", totalLength);
    text = prompt.toString();
  }


  // Rough estimate from the number of spaces in the text.
  private static int estimateTokens(final String text) {
    // Integer arithmetic: 4 spaces give 10 tokens and 1 space gives 2.
    return 5 * StringUtils.countMatches(text, " ") / 2;
  }

  @Override
  public String toString() {
    return text;
  }
}
