package com.zalviren.fuzztest.generator;

import com.zalviren.advice.MockingDecision;
import com.zalviren.cover.analysis.rules.AnalysisRule;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.timing.StopWatchTimer;
import com.zalviren.cover.commons.timing.TimeSeriesConsumer;
import com.zalviren.cover.commons.timing.Timer;
import com.zalviren.cover.contextrules.ContextMockingPolicy;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.mocking.MockingDecisionAdapter;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.engine.FuzzTestEngine;
import com.zalviren.fuzztest.session.AbstractScenarioSource;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.fuzztest.session.TestPlan;
import com.zalviren.index.MethodIndex;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestContext;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.execution.backend.BackendProvider;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.types.generics.InstantiateTypeParameters;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * A scenario whose tests the engine makes for a group of methods of a class. Its plan prepares the
 * engine for the methods, builds the tests (fuzzed where the scenario refines them), and adds the
 * assertions of the scenario's test helper; the fallback plan builds skeleton tests instead.
 */
@CallsUserCodeProtected
public abstract class AbstractTestGenerator extends AbstractScenarioSource {
  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractTestGenerator.class);

  /** The methods under test of this scenario. */
  protected final MethodGroup targetMethod;

  /** The session the scenario belongs to. */
  protected final FuzzTestSession context;

  protected final Configuration configuration;

  /** Whether the scenario makes its tests without mocks. */
  protected boolean flagged;

  /** What the index knows of the code under test. */
  protected final MethodIndex observerIndex;

  /** The user class loader. */
  protected final ClassLoader userClassLoader;

  protected final ClassLoaderTypes typeFactory;

  protected final InstantiateTypeParameters typeResolver;

  @Nullable private final Class<?> testedClass;

  @DoesNotCallUserCode
  protected AbstractTestGenerator(
      final MethodGroup methods, @Nullable final Class<?> testedClass, final FuzzTestSession session) {
    super(methods);
    this.targetMethod = methods;
    this.testedClass = testedClass;
    this.context = session;
    this.configuration = session.getConfiguration();
    this.observerIndex = session.getObserverIndex();
    this.userClassLoader = session.getUserClassLoader();
    this.typeFactory = new ClassLoaderTypes(userClassLoader);
    this.typeResolver =
        new InstantiateTypeParameters(methods.getPackage(), userClassLoader, observerIndex);
  }

  /** Marks whether the scenario makes its tests without mocks. */
  public final void markFlagged(final boolean flagged) {
    this.flagged = flagged;
  }

  /** Prepares the engine's components and the dependency injection for the methods under test. */
  abstract Pair<FuzzTestComponents, TypeResolver> prepareInputs(List<ExecutableInvocation> muts);

  /** Builds the tests of the methods under test with the prepared components. */
  abstract List<TestCase> buildTests(
      List<ExecutableInvocation> muts, FuzzTestComponents components, TypeResolver resolver);

  /** Builds tests that only call the methods under test, for the fallback plan. */
  abstract List<TestCase> buildSkeletonTests(List<ExecutableInvocation> muts);

  /** The helper that adds assertions to the scenario's tests. */
  protected abstract AssertionAdder createTestHelper();

  @Override
  @CallsUserCodeProtected
  public TestPlan buildPlan() {
    final List<ExecutableInvocation> muts = methodsUnderTest();
    final Pair<FuzzTestComponents, TypeResolver> inputs = prepareInputs(muts);
    return toPlan(buildTests(muts, inputs.first, inputs.second), inputs.first);
  }

  @Override
  @CallsUserCodeProtected
  public TestPlan buildFallbackPlan() {
    // A skeleton test is written as it is, with no assertion to add.
    return new TestPlan(buildSkeletonTests(methodsUnderTest()), this, new TestContext());
  }

  private TestPlan toPlan(final List<TestCase> tests, final FuzzTestComponents components) {
    final AssertionAdder helper = createTestHelper();
    final List<TestCase> finished =
        tests.stream()
            .map(test -> helper.addAssertions(test, components.getResultMatcherSettings(), context.getSpringProxy()))
            .collect(Collectors.toList());
    return new TestPlan(finished, this, new TestContext());
  }

  /** The methods under test, resolved in the user class loader. */
  private List<ExecutableInvocation> methodsUnderTest() {
    return targetMethod.getMethods().stream()
        .map(method -> method.toExecutable(userClassLoader))
        .map(ExecutableInvocation::of)
        .collect(Collectors.toList());
  }

  /** A builder of the engine for tests of the target, on the session's index and Spring proxy. */
  protected final FuzzTestEngine.Builder buildFuzzTarget(final ExecutableInvocation target) {
    return FuzzTestEngine.newBuilderFor(
            typeFactory,
            configuration,
            context.getComponentRegistry(),
            target.getExecutable().getDeclaringClass())
        .setMethodIndex(observerIndex)
        .setTimeouts(configuration.getPerMethodTimeouts())
        .setSpringProxy(context.getSpringProxy());
  }

  /**
   * The mocking decisions for tests of the target: the class under test, classes of the Java
   * platform, classes of the test context and work classes are used as real objects, any other
   * (a collaborator) may be mocked.
   *
   * @param target the method under test
   * @param extraRules names of further mocking rules of the scenario
   */
  protected final MockingDecider buildSpringRules(
      final ExecutableInvocation target, final String... extraRules) {
    final Class<?> tested = target.getExecutable().getDeclaringClass();
    final ContextMockingPolicy policy = new ContextMockingPolicy();
    return new MockingDecisionAdapter(
        cls -> cls.equals(tested) || ClassNames.isBootstrapClass(cls.getName())
            ? MockingDecision.MOCKING_FORBIDDEN
            : policy.getMockingDecision(cls));
  }

  /** Receives the timings of the scenario's refinement loops. */
  protected final TimeSeriesConsumer getTimeout() {
    return timings -> LOGGER.debug("{}: {} ns", timings.getId(), timings.getTotalDurationNano());
  }

  /** The class the methods under test are tested on, if the scenario has one. */
  @Nullable
  protected final TirMethod getImplementationType() {
    return testedClass == null ? null : TirMethod.of(testedClass);
  }

  /** The timers of the scenario's generation phases; each runs only inside its ResumeScope. */
  protected final PhaseTimers caches = new PhaseTimers();

  /** The backend the scenario's tests are replayed in: by default each test's own environment. */
  @DoesNotCallUserCode
  protected BackendProvider createDefaultProvider() {
    return new BackendProvider();
  }

  /** The rules the scenario adds to the analysis of its methods: none by default. */
  protected List<AnalysisRule> getExtraRules() {
    return Collections.emptyList();
  }

  /** The timers of a scenario's generation phases. */
  protected static final class PhaseTimers {
    /** Runs while the tests are generated, before they are refined. */
    final Timer scope = new StopWatchTimer("generation");

    /** Runs while the paths to the method under test are queried. */
    final Timer pathQueries = new StopWatchTimer("pathQueries");

    /** Runs while the tests to be fuzzed are generated. */
    final Timer fuzzRuns = new StopWatchTimer("fuzzRuns");
  }
}
