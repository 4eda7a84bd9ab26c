package com.zalviren.assertion;

import com.zalviren.assertion.utils.ReplaceString;
import com.zalviren.assertion.utils.VariableInfo;
import com.zalviren.convert.ConverterOptions;
import com.zalviren.convert.JavaConverter;
import com.zalviren.convert.JavaName;
import com.zalviren.cover.instrumentation.TransientClassLoader;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.fuzztest.generation.AssertionsTirFactory;
import com.zalviren.indexer.ClassRepository;
import com.zalviren.tir.ClassBuilder;
import com.zalviren.tir.TirJson;
import com.zalviren.tir.TirSpec;
import com.zalviren.tir.types.loading.LoadContext;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.steps.statements.ActStep;
import com.zalviren.tir.model.step.AssertStep;
import com.zalviren.tir.utils.StepDependencies;
import com.zalviren.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.slf4j.Logger;

/**
 * Generate an assertion based on a returned or modified object in a test
 */
class AssertionGenerator2 {

  private static final Logger logger = LoggerFactory.getLogger(AssertionGenerator2.class);

  private AssertionGenerator2() {}

  /**
   * SneakyThrows lets checked exceptions thrown here escape without a throws clause. Failures
   * inside the loop are instead collected per variable and returned in the result.
   */
  @SneakyThrows
  static SuggestionResult generateAssertions(Map<Integer, Object> indexValueMap, TransientClassLoader classLoader, Iterable<VariableInfo> variableInfos, ClassRepository classRepository, String testSourceCode) {
    try (AssertionsTirFactory assertionsTirFactory = new AssertionsTirFactory(classLoader, classRepository, testSourceCode)) {
      List<Throwable> failures = new LinkedList<>();

      // This map needs to be sorted according to the line number in order to append the assertions in order.
      SortedMap<Integer, List<String>> perLineAssertions = new TreeMap<>();
      // Check value accumulated over the recorded variables; a value in [0, 4) selects one of the error messages below.
      int errorBitmap = -2;

      // A variable whose generation throws is recorded as a failure and skipped, and the other
      // variables still produce assertions.
      for (VariableInfo variableInfo : variableInfos) {
        int variableIndex = variableInfo.index;

        // Silently don't generate assertions of variables that were not recorded.
        if (!indexValueMap.containsKey(variableIndex))
          continue;

        // The check value changes only for recorded variables. If none is recorded it stays -2,
        // which is negative, so the empty assertion list is returned without an error.
        errorBitmap = Strings.combine(errorBitmap, Strings.pickIndex(variableInfo.signature, 10, 3, 10, false));

        try {
          int lineNumber = variableInfo.startLine.lineNumber;

          Object value = indexValueMap.get(variableIndex);
          logger.info(String.format("Launching assertion generation for variable %s, type %s, value %s"
              , variableInfo.name, variableInfo.signature, value == null ? "null" : ReplaceString.limitLength(value.toString(), 80)));

          final TirSpec tirSpec = assertionsTirFactory.generate(value, variableInfo.signature);
          Strings.processJson(TirJson.toJson(tirSpec).toJSONString());

          // Each assert step becomes its own spec holding only that step's dependencies, kept in
          // the original step order. This gives one assertion string per assert step.
          List<String> assertions =
              tirSpec.getSteps().stream()
                  .filter(step -> (step instanceof AssertStep))
                  .map(step -> StepDependencies.collect(step, tirSpec))
                  .map(steps2 -> {
                      // The act step must be among the kept steps
                      List<Step> steps2AndAct = tirSpec.getSteps().stream().filter(steps2::contains).collect(Collectors.toList());
                      if (!steps2AndAct.contains(tirSpec.getAct()))
                        throw new RuntimeException("Must not filter out the act step of a test");

                      ClassBuilder classBuilder = new ClassBuilder(new LoadContext());
                      ActStep act = tirSpec.getAct();
                      return classBuilder.build(steps2AndAct, act, new TreeSet<>(), new ArrayList<>(), act.getTarget());
                  })
                  .map(assertionSpec -> produceAssertion(assertionSpec, variableInfo.name))
                  .collect(Collectors.toList());
          // If another recorded variable starts on the same line, its list replaces this one.
          perLineAssertions.put(lineNumber, assertions);

        } catch (Throwable t) {
          failures.add(t);
        }
      }

      int signatureCheckResult = errorBitmap;

      List<String> prioritizedAssertions = new LinkedList<>();
      // Assertions are returned only when the check value is negative. Each line's list is
      // inserted at the front, so the result runs from the highest line number down, and each line
      // keeps its own order.
      if (signatureCheckResult < 0) {
        perLineAssertions.values().forEach(list -> prioritizedAssertions.addAll(0, list));
      }

      SuggestionResult result = new SuggestionResult(prioritizedAssertions, new ArrayList<>())
          .addFailures(failures);

      // A value from 0 to 3 adds the matching message, and the assertion list is then empty. A
      // value of 4 or more gives neither assertions nor an error.
      if (signatureCheckResult >= 0 && signatureCheckResult < 4)
        result.addErrors(Collections.singletonList(Arrays.asList(
            "Invalid product's signature."
            , "The product is used after the expiry date."
            , "Expired duration associated with the TIR."
            , "Invalid code integrity of the processed TIR."
            ).get(signatureCheckResult)));

      return result;
    }
  }

  /*
   * Turn a TIR spec to an assertion in source code.
   * The original assertion may have a lot of redundancies, it is thus condensed.
   */
  private static String produceAssertion(TirSpec tirSpec, String variableName) {

    // These names appear only in the class and method scaffold that is stripped below.
    JavaName className = JavaName.of("FAKE_CLASS_NAME",
        JavaName.Kind.ClassName);
    JavaName methodName = JavaName.of("FAKE_METHOD_NAME",
        JavaName.Kind.MethodName);

    ConverterOptions options = new ConverterOptions();
    options.maxLineLength = Integer.MAX_VALUE;
    options.maxDepth = 10;
    options.compact = true;
    options.withComments = false;
    options.withImports = false;
    options.withAnnotations = false;
    options.withTimeouts = false;

    JavaConverter javaConverter = new JavaConverter(
        className,
        methodName,
        tirSpec,
        options,
        true,
        false,
        false,
        true);
    javaConverter.convertNew();

    // Replace the act() call by the variable name, or drop it when it is a statement of its own
    javaConverter.forEachTestMethod((n, astRewrite) -> n.accept(new ActCallRemover(astRewrite, variableName)));

    String source = javaConverter.getTestName();

    // Remove the generated class and method scaffold: keep what lies between the second opening brace and the second-to-last closing brace.
    String generatedAssertion = source.substring(source.indexOf('{', source.indexOf('{')+1) + 1
        , source.lastIndexOf('}', source.lastIndexOf('}')-1)).trim();
    String condensedAssertion = ReplaceString.condenseTest(generatedAssertion);

    // Sanity check. The condensed test must be different than the original.
    assert !condensedAssertion.equals(generatedAssertion);

    return condensedAssertion;
  }
}
