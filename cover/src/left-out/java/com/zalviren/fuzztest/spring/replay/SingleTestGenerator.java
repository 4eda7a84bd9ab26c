package com.zalviren.fuzztest.spring.replay;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.fuzztest.config.FuzzSettings;
import com.zalviren.fuzztest.generator.MethodCall;
import com.zalviren.fuzztest.generator.TestCases;
import com.zalviren.fuzztest.generator.TestGenerator;
import com.zalviren.fuzztest.generator.spring.support.InputGenerator;
import com.zalviren.fuzztest.generator.spring.support.TestExecutor;
import com.zalviren.tir.MethodSolver;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TypeResolver;

import java.util.Collections;
import java.util.List;

/** Generates a single test case by running the code under test. */
public final class SingleTestGenerator implements TestGenerator {

  private final TestExecutor executor;
  private final FuzzSettings settings;
  private final InputGenerator generator;
  private MethodSolver methodSolver;
  private final TypeResolver typeResolver;

  /** Creates a new SingleTestGenerator. */
  public SingleTestGenerator(
      TestExecutor executor,
      FuzzSettings settings,
      InputGenerator generator,
      TypeResolver typeResolver,
      MethodSolver methodSolver) {
    this.executor = executor;
    this.settings = settings;
    this.generator = generator;
    this.typeResolver = typeResolver;
    this.methodSolver = methodSolver;
  }

  /** Generates a single test case for the method call. */
  @Override
  public final List<TestCase> generate(
      MethodCall methodCall, int testNumber) {

    // The method is executed once with the environment, budget and random source from the
    // settings.
    TestCase testCase =
        executor.execute(
            methodCall.getMethod(),
            typeResolver,
            generator,
            settings.getEnvironment(),
            settings.getBudget(),
            settings.getRandomSource());

    /* Try to assemble the method call. If this fails for some reason (such
     * as the inability of the solver to produce inputs for any arguments),
     * provide an error message explaining the failure. */
    TestCase newCase = testCase.copy();
    // The solver's calls replace those of a copy, so testCase keeps its original calls. The solver
    // only accepts types that pass the class filter.
    try {
      newCase.setCalls(
          Collections.singletonList(
              methodSolver.solve(
                  testCase.getMethodUnderTest().getOwnerType(),
                  typeResolver,
                  type ->
                      type
                          .matches(c -> settings.getClassFilter().accepts(c, false)))));
    } catch (BaseException e) {
      // On failure, the copy keeps the calls it already had and carries the failure message. It is
      // still assembled and returned.
      newCase.setMessage(e.getBaseMessage());
    }

    // Assembly runs before statement pruning, whether or not the solver succeeded.
    TestCases.assemble(newCase);

    /* only leave the relevant statements */
    TestCases.retainRelevantStatements(
        settings.getStatementFilter(),
        methodCall.getMethod(),
        newCase,
        settings.getEnvironment());

    // Always exactly one test per call.
    return Collections.singletonList(newCase);
  }
}
