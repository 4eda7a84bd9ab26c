/*
 * Generates Spring repository-style tests for one target method through the session's Spring
 * proxy. A SpringLiteSpec, built from the implementation type on first use and then reused,
 * supplies the subject type for assertions and the package named in the single-test configuration.
 * generateTests builds scenarios with a FilteringScenarioGenerator inside the cache resume scope
 * and refines them with a third of the configured fuzzing iterations. generateSingle writes one
 * test that autowires the target class and calls the method once. The class filter decides whether
 * the target class is added to an empty context configuration, and it sets the overriding flag of
 * the single test's config.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.functional.Suppliers;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.timing.ResumeScope;
import com.zalviren.cover.di.spring.ClassFilter;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.spring.SpringTestConfig;
import com.zalviren.cover.di.spring.SpringValueProvider;
import com.zalviren.cover.spring.lite.TestMethodInfo;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.Identifiers;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.engine.RefinementLoop;
import com.zalviren.fuzztest.g.assertion.AssertionAugmenter;
import com.zalviren.fuzztest.generator.springlite.SpringLiteSpec;
import com.zalviren.fuzztest.support.TestCaseBuilder;
import com.zalviren.tir.ContextConfiguration;
import com.zalviren.fuzztest.generator.core.FilteringScenarioGenerator;
import com.zalviren.tir.AnnotationEntry;
import com.zalviren.tir.EncodedField;
import com.zalviren.tir.MethodSolver;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.step.DeclaredFieldStep;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.TestCase;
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

@CallsUserCodeProtected
public class SpringLiteProxyGenerator extends ExecutableSource {
    @CallsUserCodeUnprotected
    public SpringLiteProxyGenerator(
            MethodIdentifier method,
            Class<?> testClass,
            FuzzTestSession context,
            boolean isEvaluation,
            ClassFilter classFilter) {
        super(method, testClass, context);
        // The isEvaluation flag is stored here as the integration-test switch.
        springIntegrationTests = isEvaluation;
        proxy = context.getSpringProxy();
        // Checked only when JVM assertions are enabled; otherwise a null proxy is stored as is.
        assert proxy != null : "Spring Lite Proxy not initialized properly.";
        this.classFilter = classFilter;
    }

    /**
     * Memoized, so the spec is created on the first getSpec call and reused afterwards; the
     * implementation type, userClassLoader, observerIndex and typeResolver must be ready by that
     * first call.
     */
    private final Supplier<SpringLiteSpec> specSupplier =
            Suppliers.memoize(() -> SpringLiteSpec.create(((TirType) getImplementationType()).getTypeDescriptor(),
                    userClassLoader, observerIndex, typeResolver));
    final SpringProxy proxy;
    private final boolean springIntegrationTests;
    private final ClassFilter classFilter;

    @CallsUserCodeUnprotected
    private SpringLiteSpec getSpec() {
        return specSupplier.get();
    }

    @Override
    @CallsUserCodeUnprotected
    protected final AssertionAdder createTestHelper() {
        // The target's class is loaded through the user class loader, and asking for the spec's
        // subject type creates the spec if that has not happened yet.
        return AssertionAugmenter.create(context, TirMethod.of(
                targetMethod.getRepresentativeMethod().getClass(userClassLoader), new TirType[0]),
                getSpec().getSubjectType());
    }

    @DoesNotCallUserCode
    @Override
    public boolean isUnsupported() {
        // Reported as unsupported whatever the target, without calling user code.
        return true;
    }

    @Override
    public final String describe() {
        return "SRe";
    }

    @Override
    final FuzzTestComponents createTarget(
            ExecutableInvocation invocation, TypeResolver resolver, MockingDecider decider) {
        // Only methods the attribute accepts pass the fuzz target's class filter.
        Predicate<TirMethod> predicate = method -> resolver.accepts(method);
        // Mocks are created only when the MOCKING feature is enabled.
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
        // With assertions disabled the check above is skipped, and a different attribute type
        // fails here with ClassCastException.
        TestMethodInfo testMethodInfo = (TestMethodInfo) tests;
        // The session's scenario for this attribute, handed to the generator as null when absent.
        Optional solver = context.findScenario(tests);
        // For a target class the filter rejects, the class itself becomes the context
        // configuration, but only when no classes are configured yet, so existing classes are
        // kept.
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
        // Scenario generation runs inside a resume scope on the shared caches, which
        // try-with-resources closes even if generation throws.
        try (ResumeScope ignored = new ResumeScope(caches.scope)) {
            TestSource generationContext = FilteringScenarioGenerator.create(
                    testMethodInfo,
                    components,
                    (MethodSolver) solver.orElse(null));
            // Integer.MAX_VALUE means this call sets no limit of its own on the number of tests.
            tcs = generationContext.generate(CallSite.forCall(invocation, getImplementationType()),
                    Integer.MAX_VALUE);
        }
        // Integer division: 100 configured iterations give 33 refinement iterations, and fewer
        // than 3 give 0.
        int fuzzingIterations = configuration.getFuzzingIterations() / 3;
        return refinement.refine(tcs, fuzzingIterations, false);
    }

    @Override
    final List<TestCase> generateSingle(ExecutableInvocation invocation) {
        TirMethod targetMethod = invocation.getTargetType();
        TestCaseBuilder testCaseBuilder = new TestCaseBuilder(typeFactory);

        // Whether the class filter accepts the target class is passed on as the bean-definition
        // overriding flag of the test class configuration; its entities are scanned for in the
        // package of the spec's subject type.
        boolean isSerializable = classFilter.accepts(((TirClassRef) targetMethod).getRawClass());
        TestCaseWriter testFile = testCaseBuilder.getTestBuilder();
        // The context classes and the component list both hold just the target's raw class, with
        // the configured active profiles and the repository test kind.
        testFile.addContext(new SpringTestConfig(
                ContextConfiguration.ofClasses(new Class[] {((TirClassRef) targetMethod).getRawClass()}),
                Collections.emptyList(),
                Collections.emptyList(),
                configuration.getActiveProfiles(),
                Collections.emptyList(),
                false,
                isSerializable,
                ClassNames.packageName(getSpec().getSubjectType().declaredClass()),
                SpringTestConfig.TestKind.REPOSITORY_TEST_KIND,
                Collections.singletonList(((TirClassRef) targetMethod).getRawClass()),
                false));

        // One name shared by the field declaration and the call step, so the call is made on the
        // injected field.
        String variableName =
                Identifiers.toVariableName(((TirClassRef) targetMethod).getRawClass().getSimpleName());
        // Declared with an autowired annotation so the Spring test context supplies the instance.
        testFile.addFields(Collections.singletonList(new EncodedField(targetMethod, variableName,
                Collections.singletonList(AnnotationEntry.autowired()))));
        // One call is made on the receiver, the autowired field, with arguments built from the
        // invocation.
        testCaseBuilder.addStep(testCaseBuilder.createStatement(
                invocation,
                new DeclaredFieldStep((TypeInfo) targetMethod, variableName),
                testCaseBuilder.argumentValues(invocation)));

        // Exactly one test is returned, with no refinement.
        return Collections.singletonList(testCaseBuilder.build());
    }

    @CallsUserCodeUnprotected
    @Override
    protected final ValueProvider createDefaultProvider() {
        // Replay values come from the Spring proxy, the user class loader and the configured
        // message formatter.
        return new SpringValueProvider(proxy,
                userClassLoader,
                configuration.getMessageFormatter());
    }
}
