/*
 * Builds and runs the fuzzing engine. Builder wires one set of shared components (a
 * recorded-values store, a rank counter, a recording filter) into call sources, input providers,
 * rule generators and a string-combination strategy. It builds one result matcher per mocking
 * decider and gives the first one to every source except ProviderChain, which gets all of them.
 * collectFor turns each TestResult into candidate actions: AppendStringsStep actions for a policy
 * violation or leftover temporary files, plus one CandidateExpander for each body step open to
 * mutation, weighted and prioritised by the kind of action that produced the result. resolve
 * replays a TestCase under the soft timeout; isSupported reports validity from it, and register
 * throws on any error it reports. accepts bounds the search by recent timings and, with pruning
 * on, by distance from the last emitted test.
 */
package com.zalviren.fuzztest.engine;

import com.zalviren.index.MethodIndex;
import com.zalviren.cover.agent.coverage.RecordingFilter;
import com.zalviren.cover.agent.readwrite.Runtime.RecordedValues;
import com.zalviren.cover.commons.adt.TriState;
import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ThrowableUtils;
import com.zalviren.cover.commons.system.Timeouts;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.provider.CallProvider;
import com.zalviren.cover.provider.CaseGenerator;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.provider.ResultMatcher;
import com.zalviren.tir.term.core.Term;
import com.zalviren.cover.provider.TypeProvider;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.environment.TemporaryFilesCreatedButNotDeletedMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.remote_ai.client.AiUsageMode;
import com.zalviren.cover.sandbox.execution.ForbiddenByPolicyException;
import com.zalviren.cover.sandbox.execution.SafeTimedExecutor;
import com.zalviren.cover.sandbox.execution.WrapExceptionsInBaseException;
import com.zalviren.cover.utils.DiffblueEnvironmentVariable;
import com.zalviren.util.EqualityHelper;
import com.zalviren.fuzztest.action.ActionGenerator;
import com.zalviren.fuzztest.action.AppendAction;
import com.zalviren.fuzztest.action.AppendCoverStepsStep;
import com.zalviren.fuzztest.action.AppendStringsStep;
import com.zalviren.fuzztest.action.ApplyFunctionStep;
import com.zalviren.fuzztest.action.CandidateExpander;
import com.zalviren.fuzztest.action.InitialAction;
import com.zalviren.fuzztest.action.ReplaceStep;
import com.zalviren.fuzztest.action.StepAction;
import com.zalviren.fuzztest.coverage.criteria.ClassNameFilter;
import com.zalviren.fuzztest.generation.ComponentRegistry;
import com.zalviren.fuzztest.generation.CompositeGenerator;
import com.zalviren.fuzztest.generation.CompositeProvider;
import com.zalviren.fuzztest.generation.RankCounter;
import com.zalviren.fuzztest.generation.SortedLimitedProvider;
import com.zalviren.fuzztest.mocking.UnstubbedInvocations;
import com.zalviren.fuzztest.provider.PairedStepProvider;
import com.zalviren.fuzztest.provider.ProviderChain;
import com.zalviren.fuzztest.provider.PropertyProvider;
import com.zalviren.fuzztest.rules.IteratorNextRule;
import com.zalviren.fuzztest.rules.JdbcTemplateUpdateProvider;
import com.zalviren.fuzztest.rules.S3ClientRule;
import com.zalviren.fuzztest.strings.StringCombinationStrategy;
import com.zalviren.fuzztest.values.NullCheckCandidateSource;
import com.zalviren.fuzztest.generation.values.RecordedValueProvider;
import com.zalviren.fuzztest.values.RecordedValuesStore;
import com.zalviren.fuzztest.mockmvc.request.ControllerCallInfo;
import com.zalviren.tir.InvalidTirException;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirExpression;
import com.zalviren.tir.replay.ReplayRunner;
import com.zalviren.tir.replay.TirExecutionResult;
import com.zalviren.tir.replay.scenario.TestScenario;
import com.zalviren.tir.decision.ExceptionMatcher;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.ast.TirContainer;
import com.zalviren.tir.ast.TirInstance;
import com.zalviren.tir.TirValue;
import com.zalviren.tir.ast.statement.TirCall;
import com.zalviren.tir.ast.statement.TirStatement;
import com.zalviren.tir.ast.mock.TirMock;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.types.generics.InstantiateTypeParameters;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.code.methods.TirMethodInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Core of the FuzzTest engine: derives candidate actions from test results and executes
 * TIR test cases. Instances are assembled and configured through {@link Builder}.
 */
public class FuzzTestEngine implements FuzzTestComponents
{
  private static final Logger log = LoggerFactory.getLogger(FuzzTestEngine.class);
  /**
   * Holds no state, so one instance serves every engine; build() passes it to each ProviderChain
   * as the policy for matching and choosing candidate terms.
   */
  private static final ResultMatcher sizePolicy = new SmallestSizeSelector();

  private final Configuration configuration;
  private final ClassLoaderTypes types;
  private final ResultMatcherSettings resultMatcherSettings;
  private final CallProvider callProvider;
  private final CaseGenerator caseGenerator;
  private final TypeProvider typeProvider;
  private final MockingDecider mockingDecider;
  private final MethodIndex methodIndex;
  private final InstantiateTypeParameters typeInstantiator;
  /**
   * Created per engine rather than passed in, and exposed through getPhaseTimer().
   */
  private final PhaseTimer phaseTimer = new PhaseTimer();
  private final Timeouts timeouts;
  private final SpringProxy springProxy;
  private final ExceptionMatcher exceptionMatcher;
  /**
   * Read only by accepts().
   */
  private final boolean pruneEnabled;
  private final RecordedValuesStore recordedValues;
  /**
   * Read once from Feature.STOP_ON_FIRST_SUCCESS at construction and reported by isEnabled(); no
   * setter changes it.
   */
  private final boolean stopOnFirstSuccess;
  /**
   * Starts empty in the constructor and grows only through createSubject(); collectFor() hands
   * each CandidateExpander an array of whatever it holds at that moment.
   */
  private final List<ActionGenerator> pipeline;
  /**
   * Shared by every TestScenario that toExpression() builds.
   */
  private RecordingFilter recordingFilter;
  /**
   * The same counter the builder gave the fuzzer as its distinct-object sequence, so both work on
   * one object.
   */
  private RankCounter rankCounter;

  /**
   * The target class fixes the package used for type-parameter instantiation and, unless
   * setRecordingFilterSupplier replaces it, the class given to the default recording filter.
   */
  public static Builder newBuilderFor(
      final ClassLoaderTypes index,
      final Configuration configuration,
      final ComponentRegistry r,
      final Class<?> targetClass)
  {
    return new Builder(index, configuration, r, targetClass);
  }

  /**
   * Setters may run in any order and return this for chaining; build() needs setMethodIndex and
   * one of the mocking-decider setters first, though only assertions check that. Defaults:
   * ExceptionMatcher.DEFAULT, mocks created while fuzzing, per-method timeouts, recordInputs off.
   */
  public static final class Builder
  {
    private final ClassLoaderTypes types;
    private final Configuration configuration;
    private final ComponentRegistry registry;
    private String targetPackage;
    private @Nullable MethodIndex index;

    /**
     * Stays null until a decider setter runs; build() makes one result matcher per entry, in list
     * order.
     */
    private List<MockingDecider> mockingDeciders = null;

    private Predicate<TirMethod> classFilter;
    private ExceptionMatcher exceptionMatcher = ExceptionMatcher.DEFAULT;
    private boolean createMocksWhenFuzzing = true;
    private Timeouts timeouts = CommonsDefaults.PER_METHOD_TIMEOUTS;

    /**
     * Only reaches the engine; the fuzzer's own recordInputs setting is derived instead from the
     * remote AI mode environment variable and is true only in PROVIDER mode.
     */
    private boolean recordInputs = false;
    /**
     * One store per builder, handed to the recorded-value provider, the fuzzer, the null-check
     * source and the engine, so all of them work on the same object.
     */
    private RecordedValuesStore valueStore;
    private Supplier<RecordingFilter> recordingFilterSupplier;
    /**
     * Both are filled in by build(), which stores them on the builder too; a second build() call
     * replaces them with fresh objects.
     */
    private RecordingFilter recordingFilter;
    private RankCounter coverageState;
    private @Nullable SpringProxy proxy;

    private Builder(final ClassLoaderTypes types,
            final Configuration configuration,
            final ComponentRegistry r,
            final Class<?> targetClass)
    {
      this.types = types;
      this.targetPackage = ClassNames.packageName(targetClass);
      this.configuration = configuration;
      this.valueStore = new RecordedValuesStore();
      // The lambda reads the index field when it runs, not now, so a setMethodIndex() call made
      // any time before build() still reaches the default filter.
      this.recordingFilterSupplier
            = () -> new ClassNameFilter(index, targetClass, 2);
      this.registry = r;
    }

    public final Builder setRecordingFilterSupplier(final Supplier<RecordingFilter> f)
    {
      this.recordingFilterSupplier = f;
      return this;
    }

    public final Builder setCreateMocks(boolean create)
    {
      this.createMocksWhenFuzzing = create;
      return this;
    }

    public final Builder setTimeouts(final Timeouts timeouts)
    {
      this.timeouts = timeouts;
      return this;
    }

    public final Builder setRecordInputs(boolean b)
    {
      this.recordInputs = b;
      return this;
    }

    /**
     * Replaces any list set earlier with an immutable one-element list.
     */
    public final Builder setMockingDecider(final MockingDecider decider)
    {
      this.mockingDeciders = Collections.singletonList(decider);
      return this;
    }

    /**
     * Kept as given, not copied, so changes to the list before build() take effect; its order
     * decides which matcher the sources share.
     */
    public final Builder setMockingDeciders(final List<MockingDecider> d)
    {
      this.mockingDeciders = d;
      return this;
    }

    public final Builder setExceptionMatcher(final ExceptionMatcher m)
    {
      this.exceptionMatcher = m;
      return this;
    }

    /**
     * Null is accepted and passed on to the fuzzer builder unchanged.
     */
    public final Builder setClassFilter(@Nullable final Predicate<TirMethod> classFilter)
    {
      this.classFilter = classFilter;
      return this;
    }

    public final Builder setSpringProxy(@Nullable SpringProxy proxy)
    {
      this.proxy = proxy;
      return this;
    }

    public final Builder setMethodIndex(@Nullable final MethodIndex index)
    {
      this.index = index;
      return this;
    }

    /**
     * Wires components in dependency order: the call provider starts empty and is filled only
     * after the result matchers exist, because its sources need the first matcher.
     */
    public final FuzzTestEngine build()
    {
      // Assertions run only with -ea; without them a null decider list fails in the loop below and
      // an empty one at get(0).
      assert index != null : "Expected non-null index";
      assert mockingDeciders != null && !mockingDeciders.isEmpty()
          : "Expected non-null mocking decider";

      CompositeProvider callProvider = new CompositeProvider();
      recordingFilter = recordingFilterSupplier.get();
      // A fresh counter per build, shared between the fuzzer and the engine.
      coverageState = new RankCounter();
      InstantiateTypeParameters typeInstantiator = new InstantiateTypeParameters(
          targetPackage,
          types.getClassLoader(),
          index);
      // Becomes the engine's type provider, combining values from the shared store with
      // paired-step inputs.
      SortedLimitedProvider dynamicInputChooser
          = new SortedLimitedProvider(10);
      dynamicInputChooser.addProvider(new RecordedValueProvider(
          valueStore,
          index, types, 3,
          10));
      dynamicInputChooser.addProvider(new PairedStepProvider(0));
      // One fuzzer builder is configured once and reused; only its mocking decider changes between
      // the builds in the loop below.
      FuzzerBuilder engineBuilder = new FuzzerBuilder(this.configuration, registry)
          .setCallProvider(callProvider)
          .setDistinctObjectSequence(coverageState)
          .setImplTypeProvider(dynamicInputChooser)
          .setClassFilter(classFilter)
          .setMethodFilter(this::matchesMethod)
          .setCreateMocksWhenFuzzing(createMocksWhenFuzzing)
          .setInstantiateTypeParameters(typeInstantiator)
          .setRecordedValues(valueStore)
          .setTargetPackage(targetPackage)
          .setUserCodeInformation(index)
          .setTypeFactory(types)
          .setRecordInputs(
              AiUsageMode.parse(DiffblueEnvironmentVariable.DIFFBLUE_REMOTE_AI_MODE.getValue())
                        == AiUsageMode.PROVIDER);

      // Raw list: the first element is cast to ResultMatcherSettings below and the whole list goes
      // to ProviderChain.
      List resultMatchers = new ArrayList<>();
      for(final MockingDecider mockingDecider : mockingDeciders)
      {
        resultMatchers.add(engineBuilder.setMockingDecider(mockingDecider).build());
      }

      //we only need a single ResultMatcher as the source.
      final ResultMatcherSettings firstMatcher = (ResultMatcherSettings)resultMatchers.get(0);
      callProvider.addProvider(
          new NullCheckCandidateSource(types, valueStore, firstMatcher, index));
      // Gets every result matcher, the soft timeout in milliseconds and the shared smallest-size
      // policy.
      callProvider.addProvider(new ProviderChain(types,
          timeouts.getSoftTimeout().toMillis(),
          resultMatchers,
          sizePolicy));

      // Becomes the engine's case generator; the three rules below are always added, the JDBC one
      // only when a Spring proxy is set.
      CompositeGenerator generator = new CompositeGenerator();

      generator.addGenerator(new PropertyProvider(types, index, firstMatcher));
      generator.addGenerator(new IteratorNextRule(types, index, firstMatcher));
      generator.addGenerator(new S3ClientRule(types, index, firstMatcher));

      if(proxy != null)
      {
        generator.addGenerator(
            new JdbcTemplateUpdateProvider(types, proxy, firstMatcher));
      }
      // This object becomes the engine's result matcher settings, which getResultMatcherSettings()
      // returns. The providers and rules above use the first result matcher instead.
      final StringCombinationStrategy pipeline =
          new StringCombinationStrategy(firstMatcher,
              types,
              -5,
              300);
      // The first decider becomes the engine's mocking decider. The recordInputs setting arrives
      // as pruneEnabled, which turns on the length-based pruning in accepts().
      return new FuzzTestEngine(this.configuration,
          types,
          pipeline,
          callProvider,
          dynamicInputChooser,
          generator,
          mockingDeciders.get(0),
          index,
          typeInstantiator,
          proxy,
          timeouts,
          exceptionMatcher,
          recordInputs,
          valueStore,
          recordingFilter,
          coverageState);
    }

    /**
     * True only when the proxy has bean info naming a class and the method's owner is that class
     * or a subtype.
     */
    private boolean matchesMethod(TirMethod method)
    {
      if(proxy == null || proxy.getIsolatedTypes() == null)
      {
        return false;
      }
      final Class<?> c = proxy.getIsolatedTypes().InitializingBean();
      if(c == null)
      {
        return false;
      }
      return c.isAssignableFrom(method.resolveClass());
    }
  }

  @Override
  public final CallProvider getCallProvider()
  {
    return callProvider;
  }

  @Override
  public final ResultMatcherSettings getResultMatcherSettings()
  {
    return resultMatcherSettings;
  }

  @Override
  public final TypeProvider getTypeProvider()
  {
    return typeProvider;
  }

  @Override
  public final CaseGenerator getCaseGenerator()
  {
    return caseGenerator;
  }

  @Override
  public final MockingDecider getMockingDecider()
  {
    return mockingDecider;
  }

  @Override
  public final MethodIndex getMethodIndex()
  {
    return methodIndex;
  }

  @Override
  public final InstantiateTypeParameters getTypeInstantiator()
  {
    return typeInstantiator;
  }

  @Override
  public final ClassLoaderTypes getTypes()
  {
    return types;
  }

  @Override
  public final RecordedValuesStore getRecorder()
  {
    return recordedValues;
  }

  /**
   * Fixed at 5; no builder setting changes it.
   */
  @Override
  public final int getDepth()
  {
    return 5;
  }

  /**
   * Fixed at 400 and likewise not configurable.
   */
  @Override
  public final int getMaxRepeats()
  {
    return 400;
  }

  @Override
  public final Timeouts getTimeouts()
  {
    return timeouts;
  }

  /**
   * Reports the stop-on-first-success feature flag read at construction, not whether the engine
   * itself is active.
   */
  @Override
  public final boolean isEnabled()
  {
    return stopOnFirstSuccess;
  }

  @Override
  public final PhaseTimer getPhaseTimer()
  {
    return phaseTimer;
  }

  @Override
  public final ExceptionMatcher getExceptionMatcher()
  {
    return exceptionMatcher;
  }

  /**
   * Constructs a new Engine with the given parameters. Use the Builder interface instead unless
   * you know what you're doing.
   */
  protected FuzzTestEngine(final Configuration configuration,
      final ClassLoaderTypes types,
      final StringCombinationStrategy resultMatcherSettings,
      final CompositeProvider callProvider,
      final SortedLimitedProvider typeProvider,
      final CompositeGenerator caseGenerator,
      final MockingDecider mockingDecider,
      final MethodIndex methodIndex,
      final InstantiateTypeParameters typeInstantiator,
      @Nullable final SpringProxy springProxy,
      final Timeouts timeouts,
      final ExceptionMatcher exceptionMatcher,
      final boolean pruneEnabled,
      final RecordedValuesStore store,
      final RecordingFilter filter,
      final RankCounter count)
  {
    this.configuration = configuration;
    this.types = types;
    this.resultMatcherSettings = resultMatcherSettings;
    this.callProvider = callProvider;
    this.typeProvider = typeProvider;
    this.caseGenerator = caseGenerator;
    this.mockingDecider = mockingDecider;
    this.methodIndex = methodIndex;
    this.typeInstantiator = typeInstantiator;
    this.springProxy = springProxy;
    this.pruneEnabled = pruneEnabled;
    this.recordedValues = store;
    // Always starts empty, independent of the StringCombinationStrategy argument, which is stored
    // only as the result matcher settings.
    this.pipeline = new ArrayList<>();
    this.timeouts = timeouts;
    this.exceptionMatcher = exceptionMatcher;
    this.recordingFilter = filter;
    this.rankCounter = count;
    this.stopOnFirstSuccess = configuration.isEnabled(Feature.STOP_ON_FIRST_SUCCESS);
  }

  /**
   * Each call appends one RequestValueCandidates built for the controller call and returns this
   * same engine, so calls accumulate; only actions created by later collectFor() calls carry the
   * new generator.
   */
  @Override
  public final FuzzTestEngine createSubject(final ControllerCallInfo info)
  {
    final RequestValueCandidates s = RequestValueCandidates.create(info, this);
    this.pipeline.add(s);
    return this;
  }

  /**
   * Returns no actions for skipped results or an exhausted step budget. Otherwise it adds
   * string-append actions for a policy-violation cause, then walks the test body once, deciding
   * per step whether it may be mutated and, if so, computing a weight and priority for a
   * CandidateExpander.
   */
  @Override
  public final Collection<Action> collectFor(final TestResult result)
  {
    Collection<Action> actions = new ArrayList<Action>();
    if(result.reasons.skipped)
    {
      return actions;
    }
    final int stepBudget;
    // Complete runs always get a budget of 2; other runs get one less than the producing action's
    // cost, floored at 0. Example: cost 4 gives 3, and cost 1 gives 0 and therefore no actions.
    if(result.reasons.complete)
    {
      stepBudget = 2;
    }
    else
    {
      stepBudget = Integer.max(result.method.getCost() - 1, 0);
    }
    if(stepBudget == 0)
    {
      return actions;
    }

    // Only two outcomes yield a cause: a policy exception, used as is, or a
    // leftover-temporary-files message, wrapped in a BaseException so the exception matcher
    // receives a Throwable.
    Throwable cause = null;
    if(result.exception instanceof ForbiddenByPolicyException)
    {
      cause = result.exception;
    }
    else if(result.message instanceof TemporaryFilesCreatedButNotDeletedMessage)
    {
      cause = new BaseException(result.message);
    }
    if(cause != null)
    {
      // One AppendStringsStep per string the matcher returns, each carrying just that string and
      // the full step budget, one generation past the producing action.
      for(final String loc : exceptionMatcher.stringsFor(cause))
      {
        final AppendStringsStep action = new AppendStringsStep(
            result.target,
            result.index,
            result.method.getGeneration() + 1,
            result.index,
            result.method.getRoot(),
            stepBudget,
            Collections.singletonList(loc),
            1000,
            100,
            result.method.getBudgets());
        actions.add(action);
      }
    }

    // A step is mutated unless a rule below excludes it; the first matching rule decides.
    for(final TirStatement step : result.target.getBody())
    {
      assert ! result.reasons.skipped : "We only analyze steps of tests that we should not discard";
      boolean mutated = false;
      // Pinned steps are matched by location, not identity, so a pinned step is left alone even
      // when the body holds a different object at that location.
      if(result.target.getPinnedSteps().stream()
          .anyMatch(other -> ((TirStatement)other).getLocation().equals(step.getLocation())))
      {
        mutated = false;
      }
      else if(step.isMocked() && ! isRequired(step, result))
      {
        mutated = false;
      }
      else if(step instanceof TirValue)
      {
        mutated = false;
      }
      else if(result.method instanceof InitialAction)
      {
        mutated = true;
      }
      else
      {
        // When a replace or apply action targeted this same step, an instance step is mutated
        // again only if the run recorded new cast or instanceof classes; every other combination
        // mutates.
        final boolean replaceAction = result.method instanceof ReplaceStep;
        final boolean applyAction = result.method instanceof ApplyFunctionStep;
        final boolean hasStep
        = result.method instanceof StepAction
        && step.getLocation().equals(((StepAction)result.method).getStep());
        final boolean isInstance = step instanceof TirInstance;
        if((replaceAction || applyAction) && hasStep)
        {
          mutated = isInstance ? hasNewValues(result) : true;
        }
        else
        {
          mutated = true;
        }
      }
      if(mutated)
      {
        // The base weight. Required steps get 20 plus the action weight. An apply action that
        // hit an NPE or emitted, on a relevant branch of a complete run with the action enabled,
        // gets 33 plus the weight. Short-circuiting ensures the ApplyFunctionStep cast only runs
        // once appliedToStep is true.
        int baseWeight;
        if(isRequired(step, result))
        {
          baseWeight = 20 + result.method.weight;
        }
        else
        {
          boolean appliedToStep
          = result.method instanceof ApplyFunctionStep;
          boolean resultedInNPE = isNullPointerCause(result.exception);
          boolean foundException = result.emitted;
          // Example: an apply action of weight 4 that hit an NPE on a relevant branch of a
          // complete, enabled run gets 37; if any condition fails it keeps 4. foundException reads
          // result.emitted, while most priority rules below read result.reasons.emitted.
          baseWeight = (((appliedToStep && (resultedInNPE || foundException))
              && isRelevantBranch(step, result))
              && result.reasons.complete
              && ((ApplyFunctionStep)result.method).enabled)
              ? 33 + result.method.weight
              : result.method.weight;
        }
        final int weight = baseWeight;
        // The priority, raised by the first rule below that matches, so the order of the
        // branches matters. For example, an InitialAction of weight 5 that completed without
        // emitting gets priority 20.
        int priority = weight;
        assert ! result.reasons.skipped : "We only analyze steps of tests that we should not discard";
        final boolean isInitial = result.method instanceof InitialAction;
        final boolean emitted = result.reasons.emitted;
        final boolean complete = result.reasons.complete;
        final boolean isApply = result.method instanceof ApplyFunctionStep;
        final boolean isAppend = result.method instanceof AppendAction;
        // True only for an append action whose budget map gives this step's index more than 1.
        // Example: budget 2 makes an emitted append on its own step add 11; budget 1 or no entry
        // adds 17.
        final boolean shouldAppend = result.method instanceof AppendAction && result.method.budgets != null
            && result.method.budgets.getOrDefault(step.getLocation().getIndex(), 0) > 1;
        final boolean hasStep
        = result.method instanceof StepAction
        && step.getLocation().equals(((StepAction)result.method).getStep());
        final boolean coverCall = result.method instanceof AppendCoverStepsStep;
        final boolean npe = isNullPointerCause(result.exception);
        final boolean cce = result.exception instanceof ClassCastException;
        final boolean isInstance = step instanceof TirInstance;
        final boolean prim = isInstance && step.getType().isPrimitive();
        final boolean relevant = isRelevantBranch(step, result);
        // Java binds && tighter than ||, so this reads ((npe or emitted) and instance) or (class
        // cast and primitive instance); a ClassCastException alone on a non-instance step does not
        // match.
        if((npe || result.emitted) && isInstance || cce && prim)
        {
          ; // instance steps behind an NPE or a ClassCastException keep their base weight
        }
        else if(coverCall)
        {
          priority += 16;
        }
        else if(isInitial && emitted)
        {
          priority += 10;
        }
        else if(isInitial && complete)
        {
          priority += 15;
        }
        else if(isAppend && hasStep && emitted)
        {
          priority += shouldAppend ? 11 : 17;
        }
        else if(isAppend && hasStep)
        {
          // Example: weight 5 gives 21 for a complete run and 13 otherwise.
          priority += complete ? 16 : 8;
        }
        else if(isAppend && relevant && isInstance)
        {
          // Sets an absolute value, discarding the weight: the priority is always 11.
          priority = 11;
        }
        else if(isApply && hasStep && emitted)
        {
          priority += 9;
        }
        else if(isApply && hasStep && complete)
        {
          priority += 14;
        }
        else if(emitted)
        {
          priority += 10;
        }
        else if(complete)
        {
          priority += 15;
        }

        // Both the adjusted priority and the base weight are handed on.
        final Action action = new CandidateExpander(
            result.target,
            result.method.getGeneration() + 1,
            stepBudget,
            (com.zalviren.tir.term.core.Term) step,
            priority,
            weight,
            result,
            this,
            pipeline.toArray(new ActionGenerator[0]));
        // The step was cast to Term for the expander, so a body statement of another kind throws
        // ClassCastException; the pipeline array holds only generators added before this call.
        actions.add(action);
      }
    }
    return actions;
  }

  /**
   * Integer division, then a floor of 40. Example: depth 5 and length 400 give 80; length 100
   * gives 20, raised to 40. Depth 0 throws ArithmeticException.
   */
  @Override
  public final int limit(final int depth, final int length)
  {
    return Integer.max(length / depth, 40);
  }

  /**
   * Emitting results rank at 50, all others at 0.
   */
  @Override
  public final int getPriority(TestResult result)
  {
    if(result.reasons.emitted)
    {
      return 50;
    }
    return 0;
  }

  /**
   * Null means no exception and gives false; otherwise the cause chain is searched for a
   * NullPointerException by ThrowableUtils.findInCauses.
   */
  private static boolean isNullPointerCause(@Nullable Throwable ex)
  {
    if(ex == null)
    {
      return false;
    }
    if( ! ThrowableUtils.findInCauses(ex, NullPointerException.class).isPresent())
    {
      return false;
    }
    return true;
  }

  /**
   * Rejects three cases: a replace or apply action on this same step that recorded no new classes,
   * any container typed as a Collection or Map, and a mock when the test body holds at least one
   * call. Example: a TirMock in a body with two TirCall steps is not selectable.
   */
  @Override
  public final boolean isSelectable(final TirStatement step, final TestResult result)
  {
    final boolean replaceAction = result.method instanceof ReplaceStep;
    final boolean applyAction = result.method instanceof ApplyFunctionStep;
    final boolean hasStep
    = result.method instanceof StepAction
    && step.getLocation().equals(((StepAction)result.method).getStep());
    final boolean isCollection = step instanceof TirContainer
        && (step.getType().matches(Collection.class::isAssignableFrom)
            || step.getType().matches(Map.class::isAssignableFrom));
    final boolean isMock = step instanceof TirMock;
    final int callCount = (int)result.target.getBody().stream()
        .filter(TirCall.class::isInstance).count();
    if((replaceAction || applyAction) && hasStep && ! hasNewValues(result))
    {
      return false;
    }
    if(isCollection)
    {
      return false;
    }
    if(isMock && callCount > 0)
    {
      return false;
    }
    return true;
  }

  /**
   * Compares the classes seen in instanceof checks or casts in this run with those stored for the
   * originating test case. Example: stored {A} and current {A, B} give true; current {A} gives
   * false. A missing record on either side gives false.
   */
  private boolean hasNewValues(final TestResult result)
  {
    final RecordedValues current = result.recordedValues;
    final RecordedValues previous = recordedValues.valuesFor(result.method.getTestCase());
    if(previous == null || current == null)
    {
      return false;
    }
    if(!previous.instanceOfOrCastClasses.containsAll(current.instanceOfOrCastClasses))
    {
      return true;
    }
    return false;
  }

  /**
   * Delegates to UnstubbedInvocations with the run's variable values and mock invocations,
   * resolving generics with this engine's type instantiator.
   */
  @Override
  public final boolean isRequired(final TirStatement step, final TestResult result)
  {
    return UnstubbedInvocations.hasUnstubbedCalls(step,
        result.target,
        result.valuesByVariable,
        result.mockInvocations,
        typeInstantiator);
  }

  /**
   * True when the step appears in the mutated target's body but not in the body of the test case
   * the action started from, so it is new in the target; containment uses
   * EqualityHelper.containsEqual. A null target, action or test case gives false.
   */
  private static boolean isRelevantBranch(
      final TirStatement step,
      final TestResult result)
  {
    if(result.target == null || result.method == null || result.method.testCase == null)
    {
      return false;
    }
    if( ! EqualityHelper.containsEqual(result.target.getBody().toList(), step))
    {
      return false;
    }
    if( ! EqualityHelper.containsEqual(result.method.testCase.getBody().toList(), step))
    {
      return true;
    }
    return false;
  }

  @Override
  public final boolean accepts(final int index,
      final int length,
      final List timings,
      final List emittedTests)
  {
    // Reads the last timing before any size check, so timings must not be empty; a lone timing is
    // never rejected by the 2000 bound, which needs more than one entry.
    final Long qualified = (Long)timings.get(timings.size() - 1);
    if(timings.size() > 1 && qualified > 2000L)
    {
      return false;
    }
    // With pruning on and length at least 100, rejects an index more than half the length past the
    // last entry of emittedTests, or past 0 when emittedTests is empty. Example: length 200 and
    // last entry 40 reject index 141, because 101 > 100.
    if(pruneEnabled && length >= 100)
    {
      if(emittedTests.size() == 0)
      {
        if(index > (length / 2))
        {
          return false;
        }
      }
      else
      {
        final int lastEmitted = (Integer)emittedTests.get(emittedTests.size() - 1);
        if((index - lastEmitted) > (length) / 2)
        {
          return false;
        }
      }
    }
    // The median check runs only when exactly 30 timings are present; with an even count, index 15
    // of the sorted copy is the upper of the two middle values, and a value above 500 rejects.
    final int count = 30;
    if(timings.size() == count)
    {
      List<Long> timingsCopy = (List<Long>)timings.stream()
          .sorted()
          .collect(Collectors.toList());
      final Long median = timingsCopy.get(count / 2);
      if(median > 500L)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Every scenario shares the engine's recording filter.
   */
  @Override
  public final TestScenario toExpression(final TestCase test)
  {
    return new TestScenario(test.getEnvironment(), test.getTarget(), recordingFilter);
  }

  /**
   * Replays without recording under the soft timeout converted to milliseconds; an
   * InvalidTirException is rethrown as a BaseException carrying an UnexpectedMessage.
   */
  @Override
  public final TirExecutionResult resolve(final TestCase test)
  {
    final TestScenario testCaseExpression = toExpression(test);
    final TirExecutionResult r;
    try
    {
      r = SafeTimedExecutor.run(timeouts.getSoftTimeout().toMillis(),
           () -> ReplayRunner.replay(test,
               test.getBody().getScope(),
               testCaseExpression,
               ReplayRunner.RecordMode.DONT_RECORD,
               false,
               false,
               false),
          WrapExceptionsInBaseException::run,
          null);
    }
    catch(final InvalidTirException cause)
    {
      throw new BaseException(new UnexpectedMessage("Cannot fuzz invalid TIR", cause));
    }
    return r;
  }

  /**
   * Never throws a BaseException: a failed replay, a TIR error or an invalid result all give
   * false. The failure output is logged only when RefinementLoop.verboseLogging is set and output
   * exists.
   */
  @Override
  public final boolean isSupported(final TestCase test)
  {
    final TirExecutionResult result;
    try
    {
      result = resolve(test);
    }
    catch(BaseException exception)
    {
      return false;
    }
    if(result.tirError != null)
    {
      return false;
    }
    if( ! result.isValid())
    {
      if(RefinementLoop.verboseLogging)
      {
        if(result.failureOutput != null)
        {
          log.info("Replayed test is invalid: {}", result.failureOutput.toStringWithoutMessageText());
        }
      }
    }
    return result.isValid();
  }

  @Override
  public final void register(final TestCase test)
  {
    // Throws a BaseException if the test case cannot be executed.
    final TirExecutionResult result;
    try
    {
      result = resolve(test);
    }
    catch(BaseException exception)
    {
      // Rethrown unchanged, so callers see the same BaseException that resolve() raised.
      throw exception;
    }

    assert result != null : "Missing TIR execution result";

    // Checks the three error fields in order and uses the first one set: TIR, then execution, then
    // post-execution.
    boolean failed = true;
    Throwable cause = null;
    if(result.tirError != null)
    {
      cause = result.tirError;
    }
    else if(result.executionError != null)
    {
      cause = result.executionError;
    }
    else if(result.postExecutionError != null)
    {
      cause = result.postExecutionError;
    }
    else
    {
      failed = false;
    }
    if(failed)
    {
      // Only a TIR error that is already a BaseException is rethrown as is; any other cause,
      // including every execution error, is wrapped.
      if(result.tirError instanceof BaseException)
      {
        throw (BaseException)cause;
      }
      throw new BaseException(new UnexpectedMessage("TIR execution error", cause));
    }
  }

  @Override
  public final RankCounter getRankCounter()
  {
    return rankCounter;
  }

  /**
   * Size policy that accepts expressions with fewer than 100 parts and selects the
   * candidate with the fewest parts.
   */
  static final class SmallestSizeSelector implements ResultMatcher
  {
    @Override
    public final TriState matches(final Term r)
    {
      // Terms of 100 or more parts get MAYBE rather than NO.
      return r.getParts().size() < 100 ? TriState.YES : TriState.MAYBE;
    }

    @Override
    public final Term select(final List<Term> candidates)
    {
      // An empty list throws here; ties keep the earlier candidate because the comparison is
      // strict.
      Term smallest = candidates.get(0);
      for(int i = 1; i < candidates.size(); i++)
      {
        final Term current = candidates.get(i);
        if(current.getParts().size() < smallest.getParts().size())
        {
          smallest = current;
        }
      }
      return smallest;
    }
  }
}
