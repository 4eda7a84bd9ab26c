/*
 * Generates tests for a validator method. When the invocation is a two-parameter validate taking
 * Object and Spring's Errors, it builds one test by hand. That test holds a validator instance
 * from the object providers, an object of the first listed class for the receiver that yields an
 * object proposal, a BindException wrapping that object, and a validate call with both. Any other
 * method, and any step of that path that finds nothing, falls back to the ActionGenerator's
 * scenarios for the call. Either way, the result is refined with a third of the configured fuzzing
 * iterations after the cache resume scope closes.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.timing.ResumeScope;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.sandbox.execution.AbsorbLinkageErrors;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.engine.RefinementLoop;
import com.zalviren.fuzztest.timeout.SoftTimeoutAssertionAdder;
import com.zalviren.fuzztest.support.TestCaseBuilder;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestFile;
import com.zalviren.tir.TestFileSpec;
import com.zalviren.tir.TestFileWriter;
import com.zalviren.tir.TestVariable;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.expr.StringLiteral;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.expr.values.ObjectExpression;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirClassRef;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TirType;
import com.zalviren.tir.replay.values.TestFilePreparer;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.transform.tests.TestSimplifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

@CallsUserCodeProtected
public class ValidatorGenerator extends ExecutableSource {
    private static final Logger logger = LoggerFactory.getLogger(ValidatorGenerator.class);

    @CallsUserCodeUnprotected
    public ValidatorGenerator(MethodIdentifier method,
                              Class<?> testClass,
                              FuzzTestSession context) {
        super(method, testClass, context);
    }

    @Override
    protected final AssertionAdder createTestHelper() {
        // Assertions come from a soft-timeout assertion adder scoped to the package of the
        // target's representative method.
        return SoftTimeoutAssertionAdder.create(
                context,
                targetMethod.getRepresentativeMethod().getPackage());
    }

    @DoesNotCallUserCode
    @Override
    public boolean isUnsupported() {
        // Reported as unsupported whatever the target, without calling user code.
        return true;
    }

    @Override
    public final String describe() {
        return "SVa";
    }

    @Override
    final FuzzTestComponents createTarget(
            ExecutableInvocation invocation, TypeResolver diAttribute, MockingDecider typeRules) {
        // Mocks are created only when flagged is false and the MOCKING feature is enabled.
        return buildFuzzTarget(invocation)
                .setMockingDecider(typeRules)
                .setCreateMocks(!flagged
                        && configuration.isEnabled(Feature.MOCKING))
                .build();
    }

    @CallsUserCodeUnprotected
    @Override
    final List<TestCase> generateTests(
            ExecutableInvocation invocation, FuzzTestComponents components, TypeResolver diAttribute) {
        // Fresh list that receives the refined tests and is returned to the caller.
        ArrayList<TestCase> transactionSequences = new ArrayList<>();
        RefinementLoop fuzzer = new RefinementLoop(configuration, components, invocation,
                getTimeout());
        List<TestCase> generated;
        try (ResumeScope ignored = new ResumeScope(caches.scope)) {
            // Matches validate(Object, org.springframework.validation.Errors); the second
            // parameter is compared by class name rather than Class identity, so an Errors class
            // from any class loader matches.
            if (invocation.getExecutable().getName().equals("validate")
                    && invocation.getExecutable().getParameterTypes().length == 2
                    && invocation.getExecutable().getParameterTypes()[0] == Object.class
                    && invocation.getExecutable().getParameterTypes()[1].getName().equals("org.springframework.validation.Errors")) {
                generated = buildValidatorTests(invocation, components);
            } else {
                // Any other method goes through the ActionGenerator, with no limit of its own on
                // the test count.
                TestSource generator = ActionGenerator.create(components);
                generated = generator.generate(
                        CallSite.forCall(invocation, getImplementationType()),
                        Integer.MAX_VALUE);
            }
        }
        // Integer division: 100 configured iterations give 33 refinement iterations, and fewer
        // than 3 give 0.
        int fuzzingIterations = configuration.getFuzzingIterations() / 3;
        // Refinement runs after the resume scope has closed.
        transactionSequences.addAll(fuzzer.refine(generated, fuzzingIterations, false));
        return transactionSequences;
    }

    @Override
    final List<TestCase> generateSingle(ExecutableInvocation invocation) {
        // A single test built from one value step for the invocation and one call statement on it,
        // with no fuzzing.
        TestCaseBuilder testCaseBuilder = new TestCaseBuilder(typeFactory);
        Step invocationVar =
                testCaseBuilder.nullableValueFor(invocation);
        testCaseBuilder.statementFor(invocation, invocationVar);
        return Collections.singletonList(testCaseBuilder.build());
    }

    @CallsUserCodeUnprotected
    private List buildValidatorTests(ExecutableInvocation invocation, FuzzTestComponents components) {
        // A test file over the components' types, prepared for the invocation, collects the
        // variables and calls of the hand-built test.
        TestFileSpec testFile = TestFileSpec.create(components.getTypes());
        TestFileWriter testFileWriter = TestFileWriter.create(testFile);
        TestFilePreparer.prepare(testFileWriter, invocation);
        // Proposal context at the components' depth, shared by both provider searches below.
        ProviderContext targetProposals = ProviderContext.<ProviderContext>builder(
                components.getDepth(),
                invocation)
                .build();
        // Find a proposal for the target type that yields an object
        TestVariable bookInstanceVariable = null;
        // The first proposal for the invocation's target type whose value is an ObjectExpression
        // becomes the validator; later proposals are not examined.
        for (ObjectProviderResult tc : components.getResultMatcherSettings().provide(invocation.getTargetType(), targetProposals)) {
            TestVariable tcVariable = new TestVariable(tc.term().statements(), tc.term().result());
            if (tcVariable.getValue() instanceof ObjectExpression) {
                bookInstanceVariable = tcVariable;
                break;
            }
        }
        TestSource generator = ActionGenerator.create(components);
        // No object proposal for the validator, so the generated scenarios are returned instead
        // and are refined by the caller.
        if (bookInstanceVariable == null) {
            return generator.generate(
                    CallSite.forCall(invocation, getImplementationType()),
                    Integer.MAX_VALUE);
        }
        ((TestFile) testFileWriter).addVariable(bookInstanceVariable);
        // Reference to the validator variable, used as the receiver of the validate call.
        Expression validator = bookInstanceVariable.getValue().toReference();
        // Try the class names registered for the receiver type until one yields an object
        TestVariable bookVar = null;
        String matchedPackageName = null;
        // The index lists the classes that the receiver's code names as class constants.
        // They are tried in order, and the first that loads and yields an object proposal wins. A
        // class that yields null is skipped.
        for (String packageName : (List<String>) (List) observerIndex.lookup(
                ((TirClassRef) invocation.getReceiverType()).getRawClass().getName())) {
            // The class is loaded through the type factory's class loader under SafeExecutor, with
            // AbsorbLinkageErrors as handler and null as the fallback result.
            TirMethod bookClass = (TirMethod) SafeExecutor.run(
                    () -> TirMethod.of(ReflectionUtils.getClassForName(
                            packageName, typeFactory.getClassLoader()), new TirType[0]),
                    AbsorbLinkageErrors::run, null);
            if (bookClass != null) {
                // Same ObjectExpression test as for the validator; the first match also records
                // the class name for the BindException.
                for (ObjectProviderResult tc : components.getResultMatcherSettings().provide(bookClass, targetProposals)) {
                    TestVariable tcVariable = new TestVariable(tc.term().statements(), tc.term().result());
                    if (tcVariable.getValue() instanceof ObjectExpression) {
                        bookVar = tcVariable;
                        matchedPackageName = packageName;
                        break;
                    }
                }
                // Stop at the first class that yielded an object, so the order of the index list
                // decides the target object.
                if (bookVar != null) {
                    break;
                }
            }
        }
        // No listed class produced an object, so the generated scenarios are returned instead.
        if (bookVar == null) {
            return generator.generate(
                    CallSite.forCall(invocation, getImplementationType()),
                    Integer.MAX_VALUE);
        }
        ((TestFile) testFileWriter).addVariable(bookVar);
        Expression bookValue = bookVar.getValue();
        // The matched class name becomes BindException's object-name argument; a match on
        // example.Book gives the string "example.Book".
        StringLiteral bookAssigned = ((TestFile) testFileWriter).declareString(matchedPackageName);

        ExecutableInvocation bindingResultConstructor;
        try {
            // BindException is loaded through the user's class loader, so it must be on the tested
            // application's classpath.
            TirMethod bindingResultClass = TirMethod.of(
                    ReflectionUtils.getClassForName(
                            "org.springframework.validation.BindException", typeFactory.getClassLoader()),
                    new TirType[0]);
            // Uses the Object, String constructor, which matches the two expressions passed when
            // it is invoked below.
            bindingResultConstructor = ExecutableInvocation.of(
                    ((TirClassRef) bindingResultClass).getRawClass().getDeclaredConstructor(Object.class, String.class),
                    bindingResultClass, new TirType[0]);
        } catch (Exception e) {
            // BindException cannot be used, just call the Validator method
            return generator.generate(
                    CallSite.forCall(invocation, getImplementationType()),
                    Integer.MAX_VALUE);
        }
        // Instantiate BindException
        ObjectExpression bindingResult = ((TestFile) testFileWriter).invokeConstructor(bindingResultConstructor,
                new Expression[] {bookValue, bookAssigned}).asObjectExpression();
        // Call validate on the validator with the object and the BindException
        ObjectExpression newInvocation = ((TestFile) testFileWriter).invokeMethod(invocation, validator,
                new Expression[] {bookValue, bindingResult});
        // Test case whose result is the validate call expression.
        TestCase tc = testFileWriter.createTestCase(invocation, Arrays.asList(new ObjectExpression[] {newInvocation}));
        // The hand-built test is simplified and returned as the only element.
        return Arrays.asList(new TestCase[] {TestSimplifier.getInstance().simplify(tc)});
    }
}
