/*
 * A scenario for code that uses a Kafka Producer. When mocks are enabled at construction, it
 * replaces SimpleScenario's input preparation, target building, test generation and backend with
 * versions built on the session's Spring proxy. prepareInputs first builds a TypeResolver through
 * DiAttributeFactory.forScenario and then passes it to createTarget. generateTests runs a
 * FilteringScenarioGenerator under a RefinementLoop and then clears the proxy.
 * SpringDiAttributeSource reads isUnsupported, getReporter and createSkeleton from this handler to
 * decide whether to build a Spring context and how to seed it.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.analysis.rules.AnalysisRule;
import com.zalviren.cover.analysis.rules.MockProducerRule;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.ris.config.mocking.policy.defaults.DefaultMockingDecider;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.spring.context.TestCaseBuilder;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.engine.RefinementLoop;
import com.zalviren.fuzztest.generator.assertion.AssertionGenerator;
import com.zalviren.fuzztest.generator.core.FilteringScenarioGenerator;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.tir.MethodSolver;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.execution.backend.BackendProvider;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

@CallsUserCodeProtected
public final class KafkaProducerHandler extends SimpleScenario {

  /**
   * Spring proxy from the session; reset after each generateTests run and returned by getReporter
   * only while enabled.
   */
  private final SpringProxy reporter;
  /**
   * Fixed at construction. Each override tests it first, isUnsupported reports it, and getReporter
   * hides the proxy when it is false.
   */
  private final boolean enabled;
  /**
   * Both types carry String as key and value type arguments, and their raw classes come from the
   * user class loader.
   */
  private final TirMethod producerType;
  private final TirMethod mockProducerType;

  @CallsUserCodeUnprotected
  public KafkaProducerHandler(
      MethodIdentifier method,
      Class<?> testedClass,
      FuzzTestSession session,
      boolean mocksEnabled) {
    super(method, testedClass, session);
    this.reporter = session.getSpringProxy();
    // The Kafka classes are resolved through userClassLoader, the loader of the code under test.
    ClassLoaderTypes cachedResolver = new ClassLoaderTypes(userClassLoader);
    Class<?> producerType = cachedResolver.loadClass("org.apache.kafka.clients.producer.Producer");
    Class<?> mockProducerType = cachedResolver.loadClass("org.apache.kafka.clients.producer.MockProducer");
    this.mockProducerType =
        TirMethod.of(mockProducerType,
            new TypeFactory[]{ModelAttributeNames.STRING_TYPE, ModelAttributeNames.STRING_TYPE});
    this.producerType =
        TirMethod.of(producerType,
            new TypeFactory[]{ModelAttributeNames.STRING_TYPE, ModelAttributeNames.STRING_TYPE});
    // When false, every override below delegates to SimpleScenario, so the handler behaves as a
    // plain scenario.
    enabled = mocksEnabled;
  }

  @Override
  final FuzzTestComponents createTarget(
      ExecutableInvocation methodUnderTest,
      TypeResolver typeResolver,
      MockingDecider rules) {
    if (!enabled) {
      return super.createTarget(methodUnderTest, typeResolver, rules);
    }
    // Only beans the resolver can supply pass the bean filter, and default mocks are off. The
    // second element of the pair is never used and is always false.
    Predicate<TirMethod> spyConfiguration = typeResolver::resolves;
    MockingDecider recordA = new DefaultMockingDecider();
    Predicate<TirMethod> notUsed = m -> false;
    Pair<MockingDecider, Predicate<TirMethod>> methodParameterRules =
        Pair.of(recordA, notUsed);
    // The components come from buildFuzzTarget with the mocking decider replaced. Mock creation is
    // turned off, and the session proxy is attached so that beans resolve through Spring.
    return this.buildFuzzTarget(methodUnderTest)
        .setMockingDecider(methodParameterRules.getFirst())
        .setCreateMocks(false)
        .setClassFilter(spyConfiguration)
        .setSpringProxy(this.reporter)
        .build();
  }

  /**
   * Returns the enabled flag, so it is true exactly when mocks are enabled.
   * SpringDiAttributeSource builds a Spring context only in that case and otherwise returns an
   * EmptyTypeResolver.
   */
  @Override
  public final boolean isUnsupported() {
    return this.enabled;
  }

  @Override
  final Pair<FuzzTestComponents, TypeResolver> prepareInputs(
      List<ExecutableInvocation> methods) {
    if (!enabled) {
      return super.prepareInputs(methods);
    }
    // Only the first method is prepared; an empty list makes get(0) throw
    // IndexOutOfBoundsException.
    ExecutableInvocation methodUnderTest = methods.get(0);
    // The resolver is built before the components because createTarget uses it as the class filter
    // through typeResolver::resolves.
    TypeResolver cache =
        DiAttributeFactory.forScenario(
            this, methodUnderTest, this.buildSpringRules(methodUnderTest, new String[0]));

    // buildSpringRules is called a second time here for the components rather than reusing the
    // result passed to forScenario.
    MockingDecider recorder = this.buildSpringRules(methodUnderTest, new String[0]);
    FuzzTestComponents generationComponents =
        this.createTarget(methodUnderTest, cache, recorder);
    return Pair.of(generationComponents, cache);
  }

  @Override
  @CallsUserCodeUnprotected
  final List<TestCase> generateTests(
      ExecutableInvocation methodUnderTest,
      FuzzTestComponents generationComponents,
      TypeResolver typeResolver) {
    if (!enabled) {
      return super.generateTests(methodUnderTest, generationComponents, typeResolver);
    }
    // A missing solver is passed on as null.
    MethodSolver methodSolver = this.context.findScenario(typeResolver).orElse(null);
    // A fresh generator is built on each call. It uses its own DefaultMockingDecider rather than
    // the rules passed to createTarget.
    FilteringScenarioGenerator fuzzTool =
        new FilteringScenarioGenerator(
            generationComponents.getDepth(),
            generationComponents.getCallProvider(),
            this.typeFactory,
            typeResolver,
            methodSolver,
            new DefaultMockingDecider(),
            generationComponents);
    // A third of the configured fuzzing iterations, rounded down; for example, 100 gives 33.
    int maxFuzzRuns = this.configuration.getFuzzingIterations() / 3;
    // The loop is bounded by this scenario's timeout as well as by maxFuzzRuns.
    RefinementLoop refinementLoop =
        new RefinementLoop(
            this.configuration,
            generationComponents,
            methodUnderTest,
            this.getTimeout());
    // The composite holds a single source, so all tests come from the filtering generator at the
    // call site of the method on its receiver type.
    CompositeSource source = CompositeSource.of(new TestSource[]{fuzzTool});
    List<TestCase> newTests =
        source.fillTests(
            CallSite.forCall(methodUnderTest, methodUnderTest.getReceiverType()),
            refinementLoop,
            maxFuzzRuns,
            this.caches.fuzzRuns);
    // Proxy state is cleared after generation so it does not carry over into the next method.
    this.reporter.markContextClean();
    TestUtils.addDefaults(newTests);
    return newTests;
  }

  @Override
  @CallsUserCodeUnprotected
  protected final BackendProvider createDefaultProvider() {
    if (!enabled) {
      return super.createDefaultProvider();
    }
    // The backend runs tests through the Spring proxy with the proxy's class loader, so executed
    // code sees the same classes the proxy loaded.
    return new TestCaseBuilder(
        this.reporter, this.reporter.getClassLoader(),
        this.configuration.getMessageFormatter());
  }

  @Nullable
  public final SpringProxy getReporter() {
    // Returns null when mocks are disabled.
    return enabled ? reporter : null;
  }

  @Override
  public final String describe() {
    return "KP";
  }

  @Override
  protected final AssertionAdder createTestHelper() {
    // The Producer and MockProducer types, both with String key and value, are passed to assertion
    // generation.
    return AssertionGenerator.create(
        this.context,
        this.targetMethod.getPackage(),
        this.createDefaultProvider(),
        this.producerType,
        this.mockProducerType);
  }

  /**
   * The MockProducerRule is added whether or not mocks are enabled, because this override does not
   * check the flag.
   */
  @Override
  protected final List<AnalysisRule> getExtraRules() {
    return Collections.singletonList(new MockProducerRule());
  }

  /**
   * Returns the Producer type with String key and value. SpringDiAttributeSource seeds its Spring
   * context with this type.
   */
  public final TirMethod createSkeleton() {
    return this.producerType;
  }
}
