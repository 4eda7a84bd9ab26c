/*
 * Builds the prompt text for a target class. DependencyCollector walks out from the given methods
 * of that class, and StubIndex turns the visited classes and methods into one stub compilation
 * unit per outermost class. The constructor then prints the target's stub first and appends the
 * other stubs while the estimated token total stays under maxTokens. The text is fixed once built,
 * and toString returns it.
 */
package com.zalviren.cover.remote_ai.client.context;

import com.zalviren.analysis.ClassRepository;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.remote_ai.client.SourceCodeIndex;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;

/**
 * Builds a prompt from the stub source code of a class and the classes it depends on, limited by
 * an estimated token budget.
 **/
public class ClassOutlinePrompt implements Prompt {

  private final static Logger log = LoggerFactory.getLogger(ClassOutlinePrompt.class);

  private final String text;

  public ClassOutlinePrompt(MethodGroup info, ClassRepository classFilter,
                            SourceCodeIndex sourceIndex, int maxTokens) {
    ClassName targetClass = ClassName.ofString(info.getClassName());

    DependencyCollector collector = new DependencyCollector(
        new NullTypeSource(),
        new ImplementationFinder(classFilter),
        new MethodLookup(classFilter),
        new SignatureClassCollector(classFilter),
        new VisibleDependencyCollector(classFilter, sourceIndex),
        info.getPackage(),
        Collections.singletonList(targetClass),
        info.getMethods());
    final StopWatch depCollection = StopWatch.createStarted();
    // Must run before getVisitedClasses and getVisitedMethods are read for StubIndex below.
    collector.collectDependencies();
    depCollection.stop();

    StopWatch stubbing = StopWatch.createStarted();
    StubIndex result = new StubIndex(
        targetClass, collector.getVisitedClasses(), collector.getVisitedMethods(),
        classFilter, sourceIndex);
    stubbing.stop();
    StopWatch printing = StopWatch.createStarted();

    StringBuilder prompt = new StringBuilder();
    int length;
    // The lookup key is the target's outermost class, so a nested target is printed inside its
    // enclosing class's stub.
    StubClassBuilder stubClassBuilder = result.getStubsByOutermost().get(targetClass.getOutermostClassName());
    String stubText = stubClassBuilder.unit.toString();
    // The target stub is always included: when it is over budget it is stripped to the target
    // methods and appended even if it still exceeds maxTokens.
    if ((length = estimateTokens(stubText)) < maxTokens) {
      prompt.append(stubText);
    } else {
      stubClassBuilder =
          result.getStubsByOutermost().get(targetClass.getOutermostClassName());
      AstUtils.stripNonTargetMembers(// Strip members other than the target methods.
          info.getMethods(), result.getStubsByOutermost().get(targetClass.getOutermostClassName()));
      stubText = stubClassBuilder.unit.toString();
      length = estimateTokens(stubText);
      prompt.append(stubText);
    }
    int totalLength = length;

    // Add the other stubs while they fit into the token budget.
    List<String> truncatedClasses =
        result.getStubsByOutermost().entrySet().stream()
            .filter(entry -> !entry.getKey().equals(targetClass.getOutermostClassName()))
            .map(s -> s.getValue().unit.toString())
            .collect(Collectors.toList());

    prompt.append("\n");
    for (String truncatedClass : truncatedClasses) {
      // Strict less-than, and a stub that does not fit is skipped while later, smaller stubs are
      // still tried. For example, with maxTokens 100 and a total of 80, a 30-token stub is skipped
      // and a following 10-token stub is added.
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
    // Example: text with 10 spaces gives 5 * 10 / 2 = 25; integer division rounds down, so 3
    // spaces give 7.
    return 5 * StringUtils.countMatches(text, " ") / 2;
  }


  @Override
  public String toString() {
    return text;
  }
}
