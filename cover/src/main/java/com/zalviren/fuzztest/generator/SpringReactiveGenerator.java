/*
 * Generates tests for a Spring WebFlux endpoint method. Component-level scenarios are generated
 * and refined, then each is rewritten into a WebTestClient exchange with the endpoint that the
 * method's mapping information describes. The constructor prepares a SpringContextBuilder from the
 * configuration, and SpringReactiveAttributeFactory reads it through the springAttribute field.
 * Its proxy serves the fuzz target, the endpoint lookup and the value provider. After rewriting,
 * Reactor schedulers loaded by the user class loader are shut down, and a test with no expected
 * exception is kept only if it replays. generateSingle skips refinement and replay and marks each
 * test simple.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.ReflectionException;
import com.zalviren.cover.commons.timing.ResumeScope;
import com.zalviren.cover.commons.framework.Reactor;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.spring.lite.TestMethodInfo;
import com.zalviren.cover.di.spring.SpringTestAttribute;
import com.zalviren.cover.di.spring.SpringValueProvider;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.replay.ReplayException;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.engine.RefinementLoop;
import com.zalviren.fuzztest.generator.reactive.ReactiveTypeFactory;
import com.zalviren.fuzztest.mockmvc.request.EndpointSpec;
import com.zalviren.fuzztest.mockmvc.request.WebfluxTestBuilder;
import com.zalviren.fuzztest.spring.replay.WebTestClientCalls;
import com.zalviren.fuzztest.generator.core.AssertionAddingGenerator;
import com.zalviren.fuzztest.generator.core.FilteringScenarioGenerator;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.loader.LoaderTypeFactory;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.replay.TestReplayer;
import com.zalviren.tir.replay.values.ValueProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class SpringReactiveGenerator extends ExecutableSource {

    public SpringReactiveGenerator(
            MethodIdentifier method,
            @Nullable Class<?> testClass,
            FuzzTestSession context) {
        super(method, testClass, context);
        Configuration configuration = context.getConfiguration();
        SpringProxy proxy = context.getSpringProxy();
        // Checked only when JVM assertions are enabled; otherwise the builder receives the proxy
        // as is.
        assert proxy != null : "Spring proxy should have been initialized.";
        SpringContextBuilder builder = new SpringContextBuilder(proxy);
        builder.useActualBeans = configuration.isEnabled(Feature.SPRING_INTEGRATION_TESTS);
        builder.activeProfiles = configuration.getActiveProfiles();
        builder.configurationClasses = configuration.getSpringConfigurationClasses();
        // Kept so that the attribute factory and every later call share one proxy and one set of
        // settings.
        this.springAttribute = builder;
    }

    @Override
    public final String describe() {
        return "SRC";
    }

    @Override
    protected final AssertionAdder createTestHelper() {
        return AssertionAddingGenerator.create(
                context,
                targetMethod.getPackage());
    }

    @Override
    final FuzzTestComponents createTarget(
            ExecutableInvocation invocation,
            TypeResolver diAttribute,
            MockingDecider typeRules) {
        // Per-method timeouts are applied, and the class filter admits only methods the attribute
        // accepts.
        return buildFuzzTarget(invocation)
                .setMockingDecider(typeRules)
                .setTimeouts(configuration.getPerMethodTimeouts())
                .setSpringProxy(springAttribute.proxy)
                .setClassFilter((Predicate<TirMethod>) diAttribute::accepts)
                .build();
    }

    @Override
    final List<TestCase> generateTests(
            ExecutableInvocation invocation,
            FuzzTestComponents components,
            TypeResolver diAttribute) {
        // Rejected before any generation work; the later cast to TestMethodInfo needs the
        // attribute to be one as well.
        if (!(diAttribute instanceof SpringTestAttribute)) {
            throw new IllegalArgumentException("DI attribute should be Spring test");
        }
        List<TestCase> transactionSequences;
        // The resume scope covers only scenario generation; refinement, rewriting and replay run
        // after it is closed.
        try (ResumeScope ignored = new ResumeScope(caches.scope)) {
            FilteringScenarioGenerator generator = FilteringScenarioGenerator.create(
                    diAttribute,
                    components,
                    context.findScenario(diAttribute).orElse(null));
            transactionSequences = generator.generate(
                    CallSite.forCall(invocation, getImplementationType()),
                    Integer.MAX_VALUE);
        }
        RefinementLoop fuzzer = new RefinementLoop(configuration, components, invocation,
                getTimeout());
        // Uses the full configured iteration count, whereas the other generators here use a third
        // of it.
        List<TestCase> fsequences = fuzzer.refine(transactionSequences,
                configuration.getFuzzingIterations(), false);
        // Wraps this generator's own type factory for building the WebTestClient calls.
        ReactiveTypeFactory typeFactory = new ReactiveTypeFactory(this.typeFactory);
        // The attribute is the WebFlux test configuration already (SpringReactiveAttributeFactory).
        WebTestClientCalls calls = new WebTestClientCalls(typeFactory);
        TestMethodInfo transformedDiAttribute = (TestMethodInfo) diAttribute;
        SpringProxy proxy = springAttribute.proxy;
        // The endpoint comes from the invocation's mapping information, looked up through the
        // proxy's Spring constructor and factories.
        EndpointSpec endpoint = EndpointSpec.fromMappingInfo(invocation,
                proxy.getSpringConstructor(),
                proxy.getSpringFactories());
        WebfluxTestBuilder testMethodBuilder = new WebfluxTestBuilder(transformedDiAttribute,
                endpoint,
                calls,
                proxy);
        // One rewritten test for each refined sequence, in the same order.
        List<TestCase> tests = fsequences.stream()
                .map(testMethodBuilder::buildTest)
                .collect(Collectors.toList());
        // Shut down the Reactor schedulers loaded for the tested application
        try {
            // Invoked with a null receiver as a static method; failures to resolve or invoke it
            // are only logged at debug level, so generation continues.
            Method shutdown = (Method) Reactor.SCHEDULERS_SHUTDOWN_NOW
                    .toExecutable(userClassLoader);
            shutdown.invoke(null);
        } catch (ReflectionException |
                 IllegalAccessException |
                 InvocationTargetException e) {
            logger.debug("Reactor schedulers could not be shut down:", e);
        }
        // Drop tests without an expected exception that cannot be replayed
        tests.removeIf(test ->
                !test.getExpectedException().isPresent()
                        && !replayTest(test));
        return tests;
    }

    /**
     * True when the test replays without ReplayException, using a fresh default value provider and
     * the soft per-method timeout; any other exception propagates to the caller.
     */
    private boolean replayTest(TestCase test) {
        try {
            new TestReplayer(
                    createDefaultProvider(),
                    perMethodTimeout)
                    .replay(test);
            return true;
        } catch (ReplayException e) {
            logger.debug("Failed to replay test after transforming component test " +
                    "into reactive controller test", e);
            return false;
        }
    }

    @Override
    final List<TestCase> generateSingle(ExecutableInvocation invocation) {
        // Spring mocking rules with no extra names; the attribute and fuzz target are then built
        // as on the full generation path.
        MockingDecider typeRules = buildSpringRules(invocation, new String[0]);
        TypeResolver diAttribute = DiAttributeFactory.forScenario(this, invocation, typeRules);
        FuzzTestComponents components = createTarget(
                invocation, diAttribute, typeRules);
        SpringProxy proxy = springAttribute.proxy;
        EndpointSpec endpoint = EndpointSpec.fromMappingInfo(invocation,
                proxy.getSpringConstructor(),
                proxy.getSpringFactories());
        // A new type factory over the user class loader, not this generator's typeFactory as in
        // generateTests.
        WebTestClientCalls calls =
                new WebTestClientCalls(new ReactiveTypeFactory(new LoaderTypeFactory(userClassLoader)));
        // The cast needs the attribute factory to have produced a TestMethodInfo.
        WebfluxTestBuilder testMethodBuilder = new WebfluxTestBuilder(
                (TestMethodInfo) diAttribute,
                endpoint,
                calls,
                proxy);
        // The component tests of the call, each as a WebTestClient exchange with the endpoint.
        List<TestCase> tests = ActionGenerator.create(components).generate(
                CallSite.forCall(invocation, getImplementationType()),
                Integer.MAX_VALUE).stream()
                .map(testMethodBuilder::buildTest)
                .collect(Collectors.toList());
        // Each test is flagged simple.
        tests.forEach(test -> test.setSimple(true));
        return tests;
    }

    private static final Logger logger = LoggerFactory.getLogger(SpringReactiveGenerator.class);
    @CallsUserCodeUnprotected
    @Override
    protected final ValueProvider createDefaultProvider() {
        // Replay values come from the shared builder's proxy, the user class loader and the
        // configured message formatter.
        return new SpringValueProvider(springAttribute.proxy,
                userClassLoader,
                configuration.getMessageFormatter());
    }

    /**
     * Replay timeout for each test: the refinement loop's soft timeout for a run, within which the
     * WebFlux test context of the test starts (3 seconds were too short for that).
     */
    private Duration perMethodTimeout = configuration.getPerMethodTimeouts().getSoftTimeout();
    /**
     * Shared builder, read by SpringReactiveAttributeFactory for its useActualBeans flag and for
     * creating the attribute.
     */
    final SpringContextBuilder springAttribute;
}
