package com.zalviren.fuzztest.generator;

import com.zalviren.cover.provider.CallProvider;
import com.zalviren.cover.provider.CallResult;
import com.zalviren.cover.provider.DirectCallResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.message.limitation.ArrangeThrowsMessage;
import com.zalviren.cover.message.limitation.ClassInstantiationMessage;
import com.zalviren.cover.message.limitation.LimitationMessage;
import com.zalviren.cover.message.limitation.NoNonThrowingInputsMessage;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.engine.GenerationContext;
import com.zalviren.fuzztest.generation.RankedMethod;
import com.zalviren.fuzztest.candidates.ExecutableCandidateFinder;
import com.zalviren.fuzztest.member.MethodAssertionAdder;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.WriterSettings;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.execution.ExecutionOutcome;
import com.zalviren.tir.execution.validation.ExpressionValidator;
import com.zalviren.tir.reflection.model.elements.ConstructorTirMethod;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TirType;
import com.zalviren.tir.term.core.Term;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/** This is a base class for scenario generation. */
public abstract class BaseScenario extends AbstractTestGenerator {
  private static final Logger logger = LoggerFactory.getLogger(TestGenerator.class);
  private final ExecutableCandidateFinder candidates;

  BaseScenario(
      MethodGroup methods, @Nullable Class<?> testedClass, FuzzTestSession session) {
    super(methods, testedClass, session);
    // Built after super(...) because it reads the inherited observerIndex and userClassLoader.
    this.candidates = new ExecutableCandidateFinder(this.observerIndex, this.userClassLoader);
  }

  @Override
  protected final AssertionAdder createTestHelper() {
    return new MethodAssertionAdder(
        targetMethod,
        context.getConfiguration(),
        context.getUserClassLoader(),
        context.getObserverIndex());
  }

  /**
   * Builds the {@link FuzzTestComponents} for the given scenario entry method.
   *
   * @param targetMethod The entry method of the scenario
   * @return The components for the scenario
   */
  protected final FuzzTestComponents createScenario(ExecutableInvocation targetMethod) {

    // Mocking is on only when the generator is not flagged and the MOCKING feature is enabled, and
    // no extra Spring rule names are passed.
    return buildFuzzTarget(targetMethod)
        .setMockingDecider(buildSpringRules(targetMethod, new String[0]))
        .setCreateMocks(!flagged && configuration.isEnabled(Feature.MOCKING))
        .build();
  }

  /**
   * Builds a test case from the given arrange and registers it with the context.
   *
   * @param context The context for the test generation
   * @param targetMethod The scenario starting point
   * @param ars Outcome of the arrange
   * @throws BaseException with {@link ArrangeThrowsMessage} if registering the test case fails
   * @return Test case with only the act section built
   */
  static TestCase buildAct(
      GenerationContext context, MethodIdentifier targetMethod, Term ars) {
    // The arrange result must be a MatcherExpression, otherwise this cast throws
    // ClassCastException.
    MatcherExpression subjectReference = (MatcherExpression) ars.getResult();
    WriterSettings wSettings = WriterSettings.of(context.getTypes());
    TestCaseWriter actBuilder = TestCaseWriter.create(wSettings);
    // Validation runs on the empty writer before any arrange statements are added.
    ExpressionValidator.validate(actBuilder, subjectReference.getExecutable());
    ((TestWriter) actBuilder).addArrange(ars);
    TestCase act =
        actBuilder.buildFor(
            subjectReference.getExecutable(),
            Collections.singletonList(subjectReference));
    // The test case is returned only if registration succeeds; any registration failure leaves
    // this method as a BaseException.
    runAct(context, targetMethod, act);
    return act;
  }

  /**
   * Registers the act with the context.
   *
   * @param context The context for the act
   * @param targetMethod The scenario starting point
   * @param act The act to register
   * @throws BaseException with {@link ArrangeThrowsMessage} if registering the act fails
   */
  protected static void runAct(
      GenerationContext context,
      MethodIdentifier targetMethod,
      TestCase act) {
    try {
      context.register(act);
    } catch (final BaseException e) {
      // Every path rethrows, so a failed registration always ends this method with an exception.
      BaseMessage message = e.getBaseMessage();
      // With a message, the reported cause is the innermost cause of the message's own cause. It
      // is null when the message has no cause.
      if (message != null && !(message instanceof LimitationMessage)) {
        Throwable cause = message.getCause();
        while (cause != null && cause.getCause() != null) {
          cause = cause.getCause();
        }
        throw new BaseException(new ArrangeThrowsMessage(targetMethod, cause));
      } else if (e.getBaseMessage() instanceof LimitationMessage) {
        throw e;
      } else {
        // Without a message, nested BaseExceptions are unwrapped until the first non-BaseException
        // or the end of the chain. For example, BaseException -> BaseException -> IOException
        // reports the IOException. The self-cause check stops a throwable that names itself as its
        // cause from looping forever.
        Throwable cause = e;
        while (cause.getCause() != null
            && cause.getCause() != cause
            && (cause instanceof BaseException)) {
          cause = cause.getCause();
        }
        throw new BaseException(new ArrangeThrowsMessage(targetMethod, cause));
      }
    }
  }

  /**
   * Finds the candidate whose class name is the name of the given type's class.
   *
   * @param candidates All valid candidates for the scenario
   * @param executable The entry point of the scenario
   * @return The matching candidate, if any
   */
  Optional<RankedMethod> findCandidate(
      List<RankedMethod> candidates, TirMethod executable) {
    // Class names must match exactly, and the first match in list order wins. The cast to
    // ConstructorTirMethod runs once per candidate tested, so an empty list never performs it.
    return candidates
        .stream()
        .filter(
            candidate ->
                candidate.method.className.equals(
                    ((ConstructorTirMethod) executable).getJavaClass().getName()))
        .findFirst();
  }

  /**
   * Filters out all the inaccessible candidates based on visibility.
   *
   * @param candidates All the options for the scenario
   * @return All the accessible options
   */
  protected static List<ExecutableInvocation> filterAccessible(
      List<ExecutableInvocation> candidates) {
    // Keeps the original order of the accessible candidates.
    return candidates.stream().filter(ExecutableInvocation::isAccessible).collect(Collectors.toList());
  }

  /**
   * Selects a constructor for the desired class.
   *
   * @param targetClass For which a new instance should be created
   * @return A single constructor for the given class, or an empty list if there is none
   */
  protected final List<ExecutableInvocation> findConstructors(TirMethod targetClass) {
    // The candidates are those accessible from the package of the scenario's methods.
    List<RankedMethod> candidates =
        this.candidates.lookup(targetClass, targetMethod.getPackage());
    if (candidates.isEmpty()) {
      return Collections.emptyList();
    }
    Optional<RankedMethod> first = findCandidate(candidates, targetClass);

    // When no candidate matches the class name, the first candidate in lookup order is used.
    if (!first.isPresent()) {
      first = Optional.of(candidates.get(0));
    }
    // The resolved type is the chosen candidate's own class, which need not be targetClass.
    TirMethod claz =
        typeResolver.resolveType(first.get().method.getClass(userClassLoader));
    ExecutableInvocation constructor =
        typeResolver.resolveInvocation(
            claz, first.get().method.toExecutable(userClassLoader), new TirType[0]);
    // At most one constructor is ever returned, so callers looping over the result run once or not
    // at all.
    return Collections.singletonList(constructor);
  }

  /**
   * Looks up a way to execute a method call.
   *
   * @param call The method call
   * @param context The context for the test generation
   * @param cut The constructor under test
   * @return The resolved call, or empty if there is none
   */
  protected static Optional<DirectCallResult> findExecution(
      ExecutableInvocation call, GenerationContext context, ExecutableInvocation cut) {
    CallProvider provider = context.getCallProvider();
    int depth = context.getDepth();
    // The call context is rooted at cut, at the context's depth, and carries the call's own
    // method; the best ranked call is taken.
    Optional<DirectCallResult> execution =
        provider.provideFirst(
            call,
            ProviderContext.<ProviderContext>builder(depth, cut)
                .setMethodIdentifier(call.getMethodId()).build())
            .stream().max(Comparator.naturalOrder());
    if (!execution.isPresent()) {
      ReflectionUtils.getJBMCSignature(call.getMember());
    }
    return execution;
  }

  /**
   * Tries to instantiate a class.
   *
   * <p>In case of no suitable instantiation it will throw an exception.
   *
   * @param cut The executable used for the instantiation
   * @param context The context for the test generation
   * @param targetMethod The scenario entry method
   * @return The instance from the execution
   */
  protected static CallResult getExecution(
      ExecutableInvocation cut,
      GenerationContext context,
      ExecutableInvocation targetMethod) {
    CallProvider provider = context.getCallProvider();
    int depth = context.getDepth();
    // The instantiation context is rooted at targetMethod rather than at cut; the best ranked
    // call is taken.
    Optional<CallResult> instantiation =
        provider.provide(
            cut,
            ProviderContext.<ProviderContext>builder(depth, targetMethod)
                .setMethodIdentifier(cut.getMethodId())
                .build())
            .stream().max(Comparator.naturalOrder());
    // The limitation names targetMethod's declaring type, not the type cut creates.
    if (!instantiation.isPresent()) {
      throw new BaseException(
          new ClassInstantiationMessage(
              ClassName.of(
                  ((ConstructorTirMethod) targetMethod.getDeclaringType()).getJavaClass())));
    }
    return instantiation.get();
  }

  /** Holds all the components for the act section till it's built. */
  static final class ActSection {
    /**
     * Not final, because buildAndContinue replaces the writer after every build.
     */
    private TestCaseWriter actBuilder;
    private final List<MatcherExpression> steps = new ArrayList<>();

    public ActSection(TestCaseWriter actBuilder) {
      this.actBuilder = actBuilder;
    }

    public static ActSection forAct(TestCase testCase) {
      ActSection act = new ActSection(TestCaseWriter.extend(testCase));
      // The steps are seeded with the existing test's steps, so later builds emit them again
      // before any new step.
      act.steps.addAll(testCase.getMatchers());
      return act;
    }

    public final List<MatcherExpression> getSteps() {
      // Returns the live list, so changes made through it alter what build emits.
      return steps;
    }

    public final void addStep(MatcherExpression expr) {
      steps.add(expr);
    }

    public final TestCase build() {
      // The assertion is checked only when assertions are enabled; otherwise an empty step list
      // reaches the writer.
      assert !steps.isEmpty() : "At least one step needed in act section";
      return actBuilder.build(steps);
    }

    public final TestCase buildAndContinue() {
      assert !steps.isEmpty() : "At least one step needed in act section";
      TestCase result = actBuilder.build(steps);
      // The writer now extends the test just built, so the next step builds on top of it.
      actBuilder = TestCaseWriter.extend(result);
      return result;
    }
  }

  /**
   * Execute an expression and add to the growing act.
   *
   * @param ars The outcome of the arrange for this expression.
   * @param target The scenario trigger
   * @param act The act which will be created and result checked.
   * @param context The context for the test generation
   */
  protected static void executeStep(
      Term ars, MethodIdentifier target, ActSection act, GenerationContext context) {
    ((TestWriter) act.actBuilder).addArrange(ars);
    // The arrange result must be a MatcherExpression, otherwise this cast throws
    // ClassCastException.
    MatcherExpression expr = (MatcherExpression) ars.getResult();
    act.steps.add(expr);
    // The writer moves past this step only after its execution succeeds, so a failed step is not
    // extended.
    TestCase extended = act.build();
    try {
      // Only the first non-null outcome is reported, checked in the order inputs, then arrange,
      // then execution.
      ExecutionOutcome outcome = context.resolve(extended);
      if (outcome.inputsException != null) {
        throw new BaseException(new NoNonThrowingInputsMessage(outcome.inputsException));
      }
      if (outcome.arrangeException != null) {
        throw new BaseException(new ArrangeThrowsMessage(target, outcome.arrangeException));
      }
      if (outcome.executionError != null) {
        throw new BaseException(
            new UnexpectedMessage("TIR execution error", outcome.executionError));
      }
      act.actBuilder = TestCaseWriter.extend(extended);
    } catch (BaseException ex) {
      // On failure the expression leaves the step list, but its arrange statements stay on the
      // writer as plain statements. The exception still propagates.
      act.steps.remove(expr);
      ars.getStatements().forEach(act.actBuilder::addStatement);
      throw ex;
    }
  }
}
