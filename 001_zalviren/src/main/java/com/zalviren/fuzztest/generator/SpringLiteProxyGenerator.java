package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.functional.Suppliers;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.timing.ResumeScope;
import com.zalviren.cover.di.spring.ClassFilter;
import com.zalviren.cover.di.spring.SpringConstraints;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.spring.SpringTestConfig;
import com.zalviren.cover.di.spring.SpringValueProvider;
import com.zalviren.cover.di.spring.TestClassConfiguration;
import com.zalviren.cover.spring.lite.TestMethodInfo;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.cover.commons.reflect.Identifiers;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.engine.RefinementLoop;
import com.zalviren.fuzztest.g.assertion.AssertionAugmenter;
import com.zalviren.fuzztest.engine.GenerationContext;
import com.zalviren.fuzztest.generator.springlite.SpringLiteSpec;
import com.zalviren.fuzztest.support.TestCaseBuilder;
import com.zalviren.tir.ClassList;
import com.zalviren.tir.LocalVariable;
import com.zalviren.tir.MethodSolver;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestFile;
import com.zalviren.tir.TirAnnotation;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirClassRef;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TirType;
import com.zalviren.tir.replay.values.ValueProvider;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Reports itself unsupported. When it does run, it builds Spring tests for the target, and the
 * single-test path produces a repository-kind test with an autowired receiver.
 */
@CallsUserCodeProtected
public class SpringLiteProxyGenerator extends ExecutableSource {
    @CallsUserCodeUnprotected
    public SpringLiteProxyGenerator(
            MethodIdentifier reflection,
            Class<?> testClass,
            FuzzTestSession context,
            boolean isEvaluation,
            ClassFilter classFilter) {
        super(reflection, testClass, context);
        // The isEvaluation flag is stored here and later passed to GenerationContext as its
        // integration-test switch.
        springIntegrationTests = isEvaluation;
        proxy = context.getSpringProxy();
        // This check runs only when assertions are enabled. Otherwise a null proxy is stored as is
        // and is first used by addClass or SpringValueProvider.
        assert proxy != null : "Spring Lite Proxy not initialized properly.";
        this.classFilter = classFilter;
    }

    /**
     * Memoized, so SpringLiteSpec.create runs at most once per generator, on the first getSpec
     * call rather than during construction.
     */
    private final Supplier<SpringLiteSpec> specSupplier =
            Suppliers.memoize(() -> SpringLiteSpec.create(((TirType) getImplementationType()).getTypeDescriptor(),
                    classLoader2, productSettings, typeResolver));
    final SpringProxy proxy;
    private final boolean springIntegrationTests;
    private final ClassFilter classFilter;

    @CallsUserCodeUnprotected
    private SpringLiteSpec getSpec() {
        return specSupplier.get();
    }

    /**
     * Builds the spec on first use, so the first assertion-adder creation can call user code.
     */
    @Override
    @CallsUserCodeUnprotected
    protected final AssertionAdder createTestHelper() {
        return AssertionAugmenter.create(context, TirMethod.of(
                targetMethod.getRepresentativeMethod().getClass(classLoader2), new TirType[0]),
                (TirMethod) TirType.from(getSpec().getSubjectType()));
    }

    @DoesNotCallUserCode
    @Override
    public boolean isUnsupported() {
        // Always true, whatever the target.
        return true;
    }

    @Override
    public final String describe() {
        return "SRe";
    }

    @Override
    final FuzzTestComponents createTarget(
            ExecutableInvocation invocation, TypeResolver resolver, MockingDecider decider) {
        Predicate<TirMethod> predicate = method -> resolver.accepts(method);
        return buildFuzzTarget(invocation)
                .setMockingDecider(decider)
                .setCreateMocks(configuration.isEnabled(Feature.MOCKING))
                .setClassFilter(predicate)
                .setSpringProxy(proxy)
                .build();
    }

    @CallsUserCodeUnprotected
    @Override
    final List<TestCase> generateTests(
            ExecutableInvocation invocation, FuzzTestComponents components, TypeResolver tests) {
        // Precondition: the attribute is a TestMethodInfo, whose context configuration is the
        // bean config below.
        assert tests instanceof TestMethodInfo :
                "The strategy object must be created by the same scenario object";
        TestMethodInfo testMethodInfo = (TestMethodInfo) tests;
        Optional solver = context.findScenario(tests);
        // If the class filter rejects the target class, the target class becomes the only bean
        // class, but only while the bean config has no classes yet. Classes already present are
        // left alone.
        if (!classFilter.accepts(((TirClassRef) invocation.getTargetType()).getRawClass())) {
            if (testMethodInfo.getContextConfiguration().getClasses().isEmpty()) {
                testMethodInfo.getContextConfiguration().addClasses(
                        new Class[] {((TirClassRef) invocation.getTargetType()).getRawClass()});
            }
        }
        RefinementLoop refinement = new RefinementLoop(configuration,
                components,
                invocation,
                getTimeout());
        List<TestCase> tcs;
        // The cache scope is closed when generation ends, even on an exception. Refinement below
        // runs outside it.
        try (ResumeScope ignored = new ResumeScope(caches.scope)) {
            GenerationContext generationContext = new GenerationContext(
                    components,
                    (MethodSolver) solver.orElse(null),
                    classFilter,
                    getImplementationType(),
                    springIntegrationTests,
                    getSpec(),
                    testMethodInfo);
            // Passes Integer.MAX_VALUE as the limit argument.
            tcs = generationContext.generate(CallSite.forCall(invocation, getImplementationType()),
                    Integer.MAX_VALUE);
        }
        // One third of the configured iterations, using integer division: 10 gives 3, and 2 gives
        // 0.
        int fuzzingIterations = configuration.getFuzzingIterations() / 3;
        return refinement.refine(tcs, fuzzingIterations, false);
    }

    @Override
    final List<TestCase> generateSingle(ExecutableInvocation invocation) {
        TirMethod targetMethod = invocation.getTargetType();
        TestCaseBuilder testCaseBuilder = new TestCaseBuilder(typeFactory);

        // Whether the class filter accepts the target class is passed on as the serializable flag
        // of the test class configuration.
        boolean isSerializable = classFilter.accepts(((TirClassRef) targetMethod).getRawClass());
        ((TestFile) testCaseBuilder.getTestFile()).setTestClassConfig(TestClassConfiguration.of(
                configuration.getActiveProfiles(),
                Collections.emptyList(),
                ClassList.of(new Class[] {((TirClassRef) targetMethod).getRawClass()}),
                Collections.singletonList(((TirClassRef) targetMethod).getRawClass()),
                SpringTestConfig.TestKind.REPOSITORY_TEST_KIND,
                Collections.emptyList(),
                false,
                isSerializable,
                (String) SpringConstraints.find(classFilter,
                        ((TirType) targetMethod).getTypeDescriptor()).orElse(null),
                false));

        // The variable name is derived from the target's simple class name and carries @Autowired,
        // so the Spring context injects the receiver.
        LocalVariable newVariable =
                ((TestFile) testCaseBuilder.getTestFile()).declareVariable(targetMethod,
                        Identifiers.toVariableName(((TirClassRef) targetMethod).getRawClass().getSimpleName()),
                        Collections.singletonList(TirAnnotation.autowired()));
        // One call is made on the receiver, which is first assigned the test file's default value,
        // with arguments built from the invocation.
        testCaseBuilder.addStatement(testCaseBuilder.createCall(
                invocation,
                ((TestFile) testCaseBuilder.getTestFile()).assign(newVariable,
                        ((TestFile) testCaseBuilder.getTestFile()).createDefaultValue()),
                testCaseBuilder.createArguments(invocation)));

        // Always exactly one test.
        return Collections.singletonList(testCaseBuilder.build());
    }

    @CallsUserCodeUnprotected
    @Override
    protected final ValueProvider createDefaultProvider() {
        return new SpringValueProvider(proxy,
                classLoader2,
                configuration.getMessageFormatter());
    }
}
