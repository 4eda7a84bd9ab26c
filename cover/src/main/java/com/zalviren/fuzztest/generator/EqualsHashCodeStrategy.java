/*
 * Generates tests for a class's equals(Object) and hashCode() methods. buildTests resolves
 * equals(Object) on the declaring class of the first invocation and builds three fixed cases: a
 * typed null, a string literal, and the receiver itself. A RefinementLoop then fuzzes a comparison
 * between two separately built instances, and one Coverage is shared by all of these cases. Each
 * test is replayed with recording limited to the declaring class, and the observed boolean or
 * exception becomes an assertion; when equals returned true, a hashCode comparison of both
 * operands is appended. buildSkeletonTests writes five assertion-only cases without replaying
 * them, and every test is named after its act plus any used hashCode call.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.agent.coverage.EdgeCoverageRuntime;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.timing.ResumeScope;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.limitation.ClassInstantiationMessage;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.recording.filters.ClassRecordingFilter;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.engine.RefinementLoop;
import com.zalviren.fuzztest.engine.RunResult;
import com.zalviren.fuzztest.coverage.criteria.Coverage;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.fuzztest.support.TestCaseBuilder;
import com.zalviren.tir.DefaultTypeResolver;
import com.zalviren.tir.ResultHandle;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseMetadata;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.TestEnvironment;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.ValueUsage;
import com.zalviren.tir.steps.Literal;
import com.zalviren.tir.expr.CallExpression;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.replay.EvaluationResult;
import com.zalviren.tir.replay.ReplayRunner;
import com.zalviren.tir.replay.scenario.ScenarioSetup;
import com.zalviren.tir.replay.scenario.TestScenario;
import com.zalviren.tir.type.Types;
import com.zalviren.tir.model.code.members.ClassReference;
import com.zalviren.tir.model.types.jvm.ClassType;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirType;
import com.zalviren.tir.utils.TestNaming;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * A strategy for testing {@link Object#equals(Object)} and {@link Object#hashCode()}.
 */
public class EqualsHashCodeStrategy extends AbstractTestGenerator {

  private static final Logger logger = LoggerFactory.getLogger(EqualsHashCodeStrategy.class);

  public EqualsHashCodeStrategy(
      MethodGroup methods,
      @Nullable Class<?> testedClass,
      FuzzTestSession fuzzTestSession) {
    super(methods, testedClass, fuzzTestSession);
  }

  /**
   * Returns each test unchanged, because this class writes its own assertions while it evaluates
   * each case.
   */
  @Override
  protected final AssertionAdder createTestHelper() {
    return (testCase, test, localVariable) -> testCase;
  }

  /**
   * Bounds every replay in evaluateForAct, which passes it on as 2000 milliseconds.
   */
  private static final Duration timeout = Duration.ofSeconds(2);

  /**
   * Replays every step, so the hashCode calls written after the act run too, recording calls on
   * the declaring class alone, and stops after the timeout above.
   */
  private static EvaluationResult evaluateForAct(TestCase testCase) {
    // The declaring class is cast to ClassReference to get the Java class for the filter, so a
    // declaring type of any other kind fails here with a ClassCastException.
    final TestScenario scenarioDist =
	new TestScenario.Builder()
	    .create(
		testCase.getEnvironment(),
		testCase.getTarget(),
		testCase.getInvocation().getDeclaringClass(),
		new ClassRecordingFilter(
		    ((ClassReference) testCase.getInvocation().getDeclaringClass()).getJavaClass()));
    // Replays the full statement list rather than only the act. The result exposes actResult and
    // actException, which evaluateEquality reads, and stepException and stepResults, which
    // buildNotEqualCase reads.
    return ReplayRunner.run(
	testCase,
	testCase.getBody().getStatements(),
	scenarioDist,
	ReplayRunner.Mode.FULL,
	false,
	false,
	false,
	timeout.toMillis());
  }

  /** {@inheritDoc} */
  @Override
  public final Pair<FuzzTestComponents, TypeResolver> prepareInputs(
      List<ExecutableInvocation> invocations) {
    // Only the first invocation is used, and an empty list throws IndexOutOfBoundsException from
    // get(0).
    final ExecutableInvocation theInvocation = invocations.get(0);
    // Mocking is always off when flagged is set and otherwise follows the MOCKING feature.
    // Recording is limited to the declaring class of the first invocation.
    // The mocking decisions are the scenario's rules for the invocation, as in the other scenarios.
    final FuzzTestComponents components =
	buildFuzzTarget(theInvocation)
	    .setRecordingFilterSupplier(
		() -> new ClassRecordingFilter(
		    ((ClassReference) theInvocation.getDeclaringClass()).getJavaClass()))
	    .setMockingDecider(
		buildSpringRules(theInvocation))
	    .setCreateMocks(
		flagged ? false : configuration.isEnabled(Feature.MOCKING))
	    .build();

    return Pair.of(components, new DefaultTypeResolver());
  }

  @Override
  final List<TestCase> buildTests(
      List<ExecutableInvocation> invocations,
      FuzzTestComponents components,
      TypeResolver typeResolver) {
    // The generation timer is suspended when building returns or throws.
    try (ResumeScope scope =
        new ResumeScope(caches.scope)) {
      // The ResumeScope is opened with try-with-resources, so its close runs on a normal return
      // and on an exception alike.
      return buildEqualityCases(invocations, components);
    }
  }

  /**
   * Builds the null, different-type and self cases in that order, each with its own writer, then
   * appends the fuzzed cases. A BaseException from createInstance in the first three blocks
   * propagates out of this method; only the fuzzed stage swallows one.
   */
  private List<TestCase> buildEqualityCases(
      List<ExecutableInvocation> equalsInvocations,
      FuzzTestComponents components) {

    // With more than one method, the best we can do is test with the
    // first method.

    final ExecutableInvocation firstEqualsInvocation =
        equalsInvocations.get(0);
    // Looks up equals with an Object parameter rather than whatever overload the first invocation
    // names, so every generated call has the signature a caller would reach through Object.
    final ExecutableInvocation objectEqualsInvocation =
	resolveInvocation(
	    firstEqualsInvocation.getDeclaringClass(),
	    NameAndDescriptor.EQUALS.name,
	    Object.class);

    final List<TestCase> testCases = new ArrayList<>();
    // The same Coverage is recorded after each fixed case and then handed to the RefinementLoop,
    // so refinement starts from the edges the fixed cases already reached.
    final Coverage coverage =
        Coverage.create(
	    configuration.isEnabled(Feature.COVER_ALL_ENUMS),
	    firstEqualsInvocation);
    {
	// A fresh metadata and writer per block keeps the setup statements of one case out of the
	// next.
	final TestCaseMetadata testCaseMetadata =
	    TestCaseMetadata.create(
		TestEnvironment.of(components.getTypes()));
	final TestCaseWriter testCaseWriter =
	    TestCaseWriter.create(
		testCaseMetadata);
	// Scenario preparation runs on the empty writer before the instance setup is added, in every
	// block.
	ScenarioSetup.prepare(
	    testCaseWriter,
	    objectEqualsInvocation);

	final Expression mainInstance =
	    createInstance(
		firstEqualsInvocation,
		components,
		testCaseWriter);
	// The argument is a null typed as the declaring class, so the generated call compiles against
	// equals(Object) without an ambiguous raw null.
	final TestCase nullTestCase =
	    buildEqualsCall(
		objectEqualsInvocation,
		testCaseWriter,
		mainInstance,
		((TestWriter)testCaseWriter)
		    .nullOf(
			((ClassReference)firstEqualsInvocation.getDeclaringClass()).getJavaClass()));
	// An equals result of true for null gives no hashCode step here, unlike the self case, because
	// this result is not checked.
	evaluateEquality(nullTestCase, "null");
	testCases.add(nullTestCase);
	// Snapshots the global edge counters after the replay, so the counts include whatever the
	// evaluation just executed.
	recordCoverage(coverage);
    }
    {
	final TestCaseMetadata testCaseMetadata =
	    TestCaseMetadata.create(
		TestEnvironment.of(components.getTypes()));
	final TestCaseWriter testCaseWriter =
	    TestCaseWriter.create(
		testCaseMetadata);
	ScenarioSetup.prepare(
	    testCaseWriter,
	    objectEqualsInvocation);

	final Expression mainInstance =
	    createInstance(
		firstEqualsInvocation,
		components,
		testCaseWriter);
	// The argument is a String literal, which gives an argument of another type for any declaring
	// class other than String.
	final TestCase differentTestCase =
	    buildEqualsCall(
		objectEqualsInvocation,
		testCaseWriter,
		mainInstance,
		((TestWriter)testCaseWriter)
		    .literal(
			"Different type to "
			    + ((ClassReference)firstEqualsInvocation.getDeclaringClass())
				.getJavaClass()
				.getSimpleName()));
	evaluateEquality(differentTestCase, "one of a different type");
	testCases.add(differentTestCase);
	recordCoverage(coverage);
    }
    {
	final TestCaseMetadata testCaseMetadata =
	    TestCaseMetadata.create(
		TestEnvironment.of(components.getTypes()));
	final TestCaseWriter testCaseWriter =
	    TestCaseWriter.create(
		testCaseMetadata);
	ScenarioSetup.prepare(
	    testCaseWriter,
	    objectEqualsInvocation);

	final Expression mainInstance =
	    createInstance(
		firstEqualsInvocation,
		components,
		testCaseWriter);
	// Passing the same expression as receiver and argument produces x.equals(x) with one shared
	// setup.
	final TestCase itselfTestCase =
	    buildEqualsCall(
		objectEqualsInvocation,
		testCaseWriter,
		mainInstance,
		mainInstance);
	// Unlike the two cases above, an equal outcome here also appends a hashCode comparison through
	// buildNotEqualCase.
	checkEqualityCase(
	    firstEqualsInvocation,
	    itselfTestCase,
	    "itself");
	testCases.add(itselfTestCase);
	recordCoverage(coverage);
    }
    // If fuzzing fails with a BaseException, the three fixed cases are still named, typed and
    // returned.
    try {
      testCases.addAll(
          buildFuzzedCases(
              equalsInvocations.get(0),
              objectEqualsInvocation,
              components,
              coverage));
    } catch (final BaseException e) {
      // Keep the cases built so far.
    }
    // Naming runs before type application and covers fixed and fuzzed cases alike. Type
    // application then runs with the first invocation for every case.
    testCases.forEach(EqualsHashCodeStrategy::nameTestCase);

    // Finish up all of the test cases created so far.
    testCases
        .forEach(
	    testCaseMe->
		TestUtils.applyTypes(
		    components
			.getTypeInstantiator(),
		    equalsInvocations
			.get(0),
		    testCaseMe,
		    components
			.getTypes()));
    return testCases;
  }

  /**
   * Finds the method through the class and its superclasses, so an inherited equals or hashCode
   * resolves too. With no params, the lookup is for the no-argument overload, as used for
   * hashCode.
   */
  private static ExecutableInvocation resolveInvocation(
      ClassType type, String methodName, Class<?>... params) {
    final Method reflectionMethod =
        ReflectionUtils.getDeclaredMethodRecursive(((ClassReference)type).getJavaClass(),
            methodName,
            params);
    return ExecutableInvocation.of(reflectionMethod, type);
  }

  /**
   * Records the current global path counters as one run, so the coverage reflects every execution
   * up to this moment, not only the last test.
   */
  private static void recordCoverage(Coverage coverage) {
    coverage
        .record(
            new RunResult(
                EdgeCoverageRuntime.getPathCounters().getImmutableCopy(),
		true, 
		false));
  }

  /**
   * Builds one base test, receiver.equals(other), where both operands come from separate
   * createInstance calls. The base test is refined for the configured number of iterations, and
   * each refined case is evaluated on a copy.
   */
  private List<TestCase> buildFuzzedCases(
      final ExecutableInvocation equalsInvocation,
      final ExecutableInvocation objectEqualsInvocation,
      final FuzzTestComponents components,
      final Coverage coverage) {
    final TestCaseMetadata testCaseMetadata =
	TestCaseMetadata.create(
	    TestEnvironment.of(components.getTypes()));
    final TestCaseWriter testCaseWriter =
	TestCaseWriter.create(
	    testCaseMetadata);
    ScenarioSetup.prepare(
	testCaseWriter,
	objectEqualsInvocation);
    // The two createInstance calls add two independent setups to the same writer before the act is
    // built.
    final TestCase baseTestCase =
	buildEqualsCall(
	    objectEqualsInvocation,
	    testCaseWriter,
	    createInstance(
		equalsInvocation,
		components,
		testCaseWriter),
	    createInstance(
		equalsInvocation,
		components,
		testCaseWriter));

    // Refine test case
    final RefinementLoop refinementLoop =
	new RefinementLoop(
	    configuration,
	    components,
	    baseTestCase.getInvocation(),
	    coverage,
	    getTimeout());
    final List<TestCase> refinedCases;
    // The fuzz-run timer is suspended when refinement ends, even if it throws.
    try (ResumeScope c =
	   new
	       ResumeScope(
	       caches.fuzzRuns)) {
      // The refinement runs inside a ResumeScope on the fuzz-run timer, which is suspended when
      // the block exits, even on an exception.
      refinedCases =
	  refinementLoop.refine(
	      Collections
		  .singletonList(
		      baseTestCase),
	      configuration
		  .getFuzzingIterations(),
	      false);
    }
    // Each refined case is copied before annotation, so the assertions are added to the copy and
    // the refined list is left untouched.
    return refinedCases
	.stream()
	.map(this::copyAndAnnotate)
	.collect(
	    Collectors.toList());
  }

  // Creates a test that calls objectEquals on prototype with
  // equalityVerificationArgument as its argument.
  private static TestCase buildEqualsCall(
      ExecutableInvocation objectEqualsInvocation,
      TestCaseWriter testCaseWriter,
      Expression prototype,
      Expression equalityVerificationArgument) {
    final CallExpression matcher =
	((TestWriter)testCaseWriter)
	    .invoke(
		objectEqualsInvocation,
		prototype,
		equalityVerificationArgument);

    // The single equals statement becomes the act, and everything createInstance wrote earlier
    // forms the setup ahead of it.
    return testCaseWriter.build(
	objectEqualsInvocation,
	Collections
	    .singletonList(
		matcher.toStatement()));
  }

  /**
   * Builds the instance as the engine's best-ranked candidate at the context's depth. If the engine
   * offers none, this throws BaseException with a ClassInstantiationMessage. The setup goes into
   * the writer, and the returned expression refers to the built value.
   */
  private static Expression createInstance(
      ExecutableInvocation invocation,
      FuzzTestComponents components,
      TestCaseWriter testCaseWriter) {
    // The provider depth comes from the components, so all instances in one generation share the
    // same depth limit.
    final int depth = components.getDepth();

    final ProviderContext constructorMock =
        ProviderContext.<ProviderContext>builder(depth, invocation)
            .build();
    // An empty Optional from the provider becomes a BaseException naming the declaring class,
    // which buildEqualityCases catches only in the fuzzed stage.
    final ObjectProviderResult instanceCallTir =
        components
            .getResultMatcherSettings()
            .provideObject(
                invocation.getDeclaringClass(),
                constructorMock)
            .orElseThrow(
                () ->
                    new BaseException(
                        new ClassInstantiationMessage(
                            ClassName.of(
                                ((ClassReference)invocation
                                    .getDeclaringClass())
                                    .getJavaClass()))));
    // The provider's statements and result are wrapped together and added as setup, so the
    // returned expression is valid only in a test built from this writer.
    final ResultHandle callResultHandle =
        new ResultHandle(instanceCallTir.term().statements(), instanceCallTir.term().result());
    ((TestWriter)testCaseWriter).addSetup(callResultHandle);
    final Expression callResult = callResultHandle.getValue();
    return callResult;
  }

  /**
   * Evaluates and annotates with the expectation "another", because a fuzzed argument is a second
   * instance, not the receiver.
   */
  private TestCase copyAndAnnotate(TestCase test) {
    final TestCase newTest = test.copy();
    final ExecutableInvocation invocation = newTest.getInvocation();
    checkEqualityCase(invocation, newTest, "another");
    return newTest;
  }

  /**
   * Adds the hashCode comparison only when evaluation returned true. A false result, an exception
   * or a null result leaves just the equals assertion.
   */
  private void checkEqualityCase(
      ExecutableInvocation invocation,
      TestCase test,
      String expectation) {
    if (evaluateEquality(test, expectation)) {
      buildNotEqualCase(invocation, test, expectation);
    }
  }

  /**
   * Returns true only when the replay produced a non-null act result equal to Boolean.TRUE. An act
   * exception is turned into an expected-exception assertion and returns false, and a null act
   * result adds nothing and returns false.
   */
  private boolean evaluateEquality(
      TestCase test,
      String expectation) {
    final TestCaseWriter testCaseWriter =
	TestCaseWriter.forTestCase(
	    test);
    final EvaluationResult eval = evaluateForAct(test);
    if (eval.actException != null) {
      // some exception was thrown
      ((TestWriter)testCaseWriter)
          .expectException(
	      eval.actException.getClass(),
	      test
		  .getAct());
      return false;
    } else if (eval.actResult != null) {
      // The boolean check is an assert, so with assertions disabled a non-Boolean result fails at
      // the cast below with a ClassCastException.
      assert eval.actResult instanceof Boolean
          : "Evaluated TIR did not result in a boolean value";
      boolean isEqual = (Boolean)eval.actResult;
      assertEqualityOutcome(
          testCaseWriter,
          test.getActResult(),
          expectation,
          isEqual);
      return isEqual;
    }
    return false;
  }

  /**
   * Asserts that the call equals the observed boolean. The message states the opposite of the
   * observed outcome, so it reads as the failure description. For example, isEqual true with
   * "itself" gives "The object is not equal to itself", and isEqual false with "null" gives "The
   * object is equal to null".
   */
  private static void
      assertEqualityOutcome(
	  TestCaseWriter testCaseWriter,
	  CallExpression targetDataReference,
	  String expectation,
	  boolean isEqual) {
	((TestWriter)testCaseWriter)
	    .assertEquals(
		((TestWriter)testCaseWriter)
		    .booleanLiteral(
			isEqual),
		targetDataReference,
		String.format(
		    "The object is%s equal to %s",
		    isEqual ? " not" : "",
		    expectation));
  }

  /**
   * Despite its name, this method appends a hashCode comparison to a test whose equals call
   * returned true. It reads the act's receiver and first argument, calls hashCode on each,
   * compares them with Objects.equals, and writes an assertion from the replayed outcome.
   */
  private void buildNotEqualCase(
      ExecutableInvocation invocation,
      TestCase targetTestCase,
      String expectation) {
    final TestWriter testWriter =
	TestCaseWriter.forTestCase(targetTestCase);
    final Expression equalityVerificationTIR =
	targetTestCase.getAct().getReceiver();
    // The act is the equals call built by buildEqualsCall, so its first argument is the compared
    // operand.
    final Expression equalityArgumentTIR =
	(Expression) targetTestCase.getAct().getArguments().get(0);
    // hashCode is resolved on the declaring class of the given invocation, searching superclasses,
    // so Object's version is used when the class does not override it.
    final ExecutableInvocation hashCodeInvocation =
        resolveInvocation(invocation.getDeclaringClass(), NameAndDescriptor.HASH_CODE.name);

    // Builds hashCode on the receiver. Despite its name, exceptionTir holds this receiver call in
    // both branches below.
    final CallExpression exceptionTir =
        testWriter.invoke(
            hashCodeInvocation,
            equalityVerificationTIR);

    final CallExpression eqTir =
        testWriter.invoke(
            hashCodeInvocation,
            equalityArgumentTIR);

    // Objects.equals on two boxed int hashCodes is true exactly when the two values are the same.
    final CallExpression hashEqualsCall =
        testWriter.invokeStatic(
            Objects.class,
            "equals",
            "(Ljava/lang/Object;Ljava/lang/Object;)Z",
            exceptionTir,
            eqTir);

    // Evaluate and rectify
    final EvaluationResult isEqualResultEval =
	evaluateForAct(targetTestCase);
    // The replay above ran before this comparison was appended. The lookup further down keys the
    // step results by this comparison expression.
    testWriter.addStatement(hashEqualsCall);
    // On a step exception, the two hashCode calls are kept as bare statements without an
    // assertion.
    if (isEqualResultEval.stepException != null) {
      // An exception was thrown during evaluation, assert it
      assert isEqualResultEval.failingStep != null
          : "Expected result.failingStep to be non-null";
      testWriter.addStatement(exceptionTir);
      testWriter.addStatement(eqTir);
    } else {
      // A missing entry leaves only the appended Objects.equals statement, with no hashCode
      // assertion.
      final Object ret =
          isEqualResultEval.stepResults.get(hashEqualsCall);
      if (ret != null) {
        assert ret instanceof Boolean
            : "Evaluated TIR did not result in a boolean value";
        boolean callResult = (Boolean) ret;

        // The last argument is the negation of the observed comparison. The message again states
        // the opposite of the observed outcome: for example, a true comparison with "itself" gives
        // "The object hashCode() is not equal to itself".
        testWriter
            .assertEquality(
                exceptionTir,
                eqTir,
                String.format(
                    "The object hashCode() is%s equal to %s",
                    callResult ? " not" : "",
                    expectation),
                !callResult);
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  final List<TestCase> buildSkeletonTests(
      List<ExecutableInvocation> invocations) {
    // The invocation list must be non-empty, and only its first element is used.
    ExecutableInvocation testCase = invocations.get(0);
    // There are five fixed slots: two equals-false cases, one different-value case, and two
    // equals-true cases that also compare hashCodes.
    final TestCase[] cases = new TestCase[5];
    {
      // Checks the scenario where `o` is equals to `null`
      final TestCaseBuilder builder =
          new TestCaseBuilder(
              typeFactory);
      // Each builder produces its own receiver value, so no expression is shared between skeleton
      // cases.
      final Expression localVar = builder.nullableValueFor(testCase);
      // This null is typed with the Object bound, unlike the typed null used in the fuzzed flow.
      final Literal nullValue =
          ((TestWriter)builder.getTestBuilder()).nullLiteral(Types.OBJECT_BOUND);
      cases[0] =
          buildEqualsCase(
              builder,
              testCase.getDeclaringClass(),
              localVar,
              nullValue,
              "null");
    }
    {
      // Checks the scenario where `o` is an instance of a different type
      final TestCaseBuilder builder =
          new TestCaseBuilder(
              typeFactory);
      final Expression localVar = builder.nullableValueFor(testCase);
      final Literal otherValue =
          ((TestWriter)builder.getTestBuilder()).literal(
              "Different type to "
                  + ((ClassReference)testCase
                      .getDeclaringClass())
                      .getJavaClass()
                      .getSimpleName());
      cases[1] =
          buildEqualsCase(
              builder,
              testCase.getDeclaringClass(),
              localVar,
              otherValue,
              "one of a different type");
    }
    {
      // Checks the scenario where `o` is another instance of the
      // same class that is not equal to the current one
      final TestCaseBuilder builder =
          new TestCaseBuilder(
              typeFactory);
      final Expression localVar = builder.nullableValueFor(testCase);
      final Expression otherVar = builder.nullableValueFor(testCase);
      // Two separate values are expected to compare unequal, so the case asserts false.
      cases[2] =
          buildEqualsCase(
              builder,
              testCase.getDeclaringClass(),
              localVar,
              otherVar,
              "a different value");
    }
    {
      // Checks the scenario where `o` is the current value
      final TestCaseBuilder builder =
          new TestCaseBuilder(
              typeFactory);
      final Expression localVar = builder.nullableValueFor(testCase);
      // Passing the same expression twice yields x.equals(x) plus x.hashCode() compared with
      // itself.
      cases[3] =
          buildHashCodeCase(
              builder,
              testCase.getDeclaringClass(),
              localVar,
              localVar,
              "itself");
    }
    {
      // Checks the scenario where `o` is another instance of the
      // same class that is equal to the current one
      final TestCaseBuilder builder =
          new TestCaseBuilder(
              typeFactory);
      final Expression localVar = builder.nullableValueFor(testCase);
      final Expression otherVar = builder.nullableValueFor(testCase);
      // Two separate values are expected to compare equal with matching hashCodes, so the case
      // asserts true.
      cases[4] =
          buildHashCodeCase(
              builder,
              testCase.getDeclaringClass(),
              localVar,
              otherVar,
              "an equal value");
    }
    // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add to or
    // remove from the result.
    final List<TestCase> result = Arrays.asList(cases);
    result.forEach(EqualsHashCodeStrategy::nameTestCase);
    return result;
  }

  /**
   * Resolves equals(Object) again for each case, adds one invoke step and asserts that it returns
   * false, with the message "The object is equal to <equalTo>".
   */
  private TestCase buildEqualsCase(
      TestCaseBuilder builder,
      ClassType methodClass,
      Expression localVar,
      Expression equalToLocalVar,
      String equalTo) {
    ExecutableInvocation equals =
        resolveInvocation(
            methodClass, NameAndDescriptor.EQUALS.name, Object.class);
    CallExpression eqTir =
        builder.addStep(
	    ((TestWriter)builder.getTestBuilder()).invoke(equals, localVar, equalToLocalVar));
    assertEqualityOutcome(builder.getTestBuilder(), eqTir, equalTo, false);
    return builder.build();
  }

  /**
   * Asserts that equals returns true and then that both operands have the same hashCode. Only the
   * first hashCode call is added as a step; the second appears only inside the assertion, and its
   * message always carries " not".
   */
  private TestCase buildHashCodeCase(
      TestCaseBuilder builder,
      ClassType methodClass,
      Expression localVar,
      Expression equalToLocalVar,
      String equalTo) {
    ExecutableInvocation equals =
        resolveInvocation(
            methodClass, NameAndDescriptor.EQUALS.name, Object.class);
    CallExpression eqTir =
        builder.addStep(
	    ((TestWriter)builder.getTestBuilder()).invoke(equals, localVar, equalToLocalVar));
    assertEqualityOutcome(builder.getTestBuilder(), eqTir, equalTo, true);

    ExecutableInvocation hashCode =
        resolveInvocation(methodClass, NameAndDescriptor.HASH_CODE.name);
    CallExpression hash1Tir =
        builder.addStep(
	    ((TestWriter)builder.getTestBuilder()).invoke(hashCode, localVar));
    CallExpression hash2Tir =
        ((TestWriter)builder.getTestBuilder()).invoke(hashCode, equalToLocalVar);
    ((TestWriter)builder.getTestBuilder())
        .assertEquals(
	    hash2Tir,
	    hash1Tir,
	    String.format(
		"The object hashCode() is%s equal to %s", " not", equalTo));
    return builder.build();
  }

  @Override
  public final String describe() {
    // Short tag that identifies this strategy when strategies are described.
    return "EqH";
  }
  
  /**
   * Names the test from the act's method reference and, if present, any hashCode call that the
   * test's value usage marks as used. findAny returns any match, which for a sequential stream is
   * in practice the first.
   */
  static void nameTestCase(TestCase test) {
    final MethodReference refl =
      test
        .getAct()
        .getInvocation()
        .getMethodReference();
    final ValueUsage usage =
      test
        .getUsage();
    // Look for a used hashCode() call to include in the name
    final Optional<MethodReference> firstInvocation =
      test
        .getBody()
        .streamExpressions()
        .filter(usage::isUsed)
        .filter(CallExpression.class::isInstance)
        .map(CallExpression.class::cast)
        .map(CallExpression::getInvocation)
	.filter(invocation -> NameAndDescriptor.HASH_CODE.test(invocation.getMethodId()))
	.map(ExecutableInvocation::getMethodReference)
	.findAny();
    test
        .edit(
	    editor->
	      editor
                .setName(
		    firstInvocation
                        .map(
			    (MethodReference recovered)
                                ->
			        TestNaming.nameFor(refl, recovered))
                        .orElseGet(()->TestNaming.nameFor(refl))));
  }
}
