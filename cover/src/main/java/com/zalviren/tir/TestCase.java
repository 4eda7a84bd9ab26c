package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.expression.MethodCall;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.step.AssertStep;
import com.zalviren.tir.model.target.ref.TestClassRef;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.quality.TestQualityRating;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.assertion.AssertException;
import com.zalviren.tir.steps.base.CallStep;
import com.zalviren.tir.steps.base.ExpectationStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.types.TypeNames;
import com.zalviren.tir.types.TypeSystem;
import com.zalviren.tir.utils.TirNormalizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javax.annotation.Nullable;

/**
 * One generated test: the steps that arrange the inputs, call the method under test (the act
 * steps) and assert on the outcome, with the environment it runs in and what is known about it.
 * The writers build tests ({@link TestCaseWriter}); a test is also made of the body of a built
 * test with metadata of its own, and of the statements of another test with other options.
 */
public class TestCase implements TirMethod, CoveringSet, InvocationResult {

  private static final java.util.concurrent.atomic.AtomicInteger REGISTERED =
      new java.util.concurrent.atomic.AtomicInteger();

  /** Where the test runs. */
  public final TestEnvironment context;
  /** What is known about the test besides its steps. */
  public TestMetadata metadata;
  /** The unit the test is about. */
  public final TestUnit unit;
  /** The test as the analysis reports it: this test. */
  public final TestCase tir = this;
  /** How useful the test is, once rated. */
  @Nullable public TestQualityRating qualityRating;

  private final StepSequence steps;
  private final Set<Step> actSteps = Collections.newSetFromMap(new IdentityHashMap<>());
  @Nullable private TestClassRef testClass;
  private final List<Framework> frameworks = new ArrayList<>();
  private final SortedSet<EncodedField> fields = new TreeSet<>();
  private final List<AnnotationSpec> typeAnnotations = new ArrayList<>();
  private final List<TestAnnotation> annotations = new ArrayList<>();
  private final List<TestRule> rules = new ArrayList<>();
  private final Set<String> imports = new LinkedHashSet<>();
  private final Set<Object> mocks = new LinkedHashSet<>();
  private final List<TypeResolver> resolvers = new ArrayList<>();
  private final List<Object> contexts = new ArrayList<>();
  private final Set<Step> pinned = Collections.newSetFromMap(new IdentityHashMap<>());
  private final List<Mutation> mutations = new ArrayList<>();
  private final List<Object> selectors = new ArrayList<>();
  private final List<Object> testConfigs = new ArrayList<>();
  private TestArtifacts artifacts;
  private TestOptions options = new TestOptions();
  private Optional<?> origin = Optional.empty();
  private Optional<?> outcome = Optional.empty();
  private boolean valid;
  private int id;

  /**
   * @param context where the test runs
   * @param unit the method or constructor under test
   * @param testClass the test class being written
   * @param steps the steps, in order
   * @param actSteps the steps among them that call the method under test
   */
  public TestCase(final TestEnvironment context, final TestUnit unit, @Nullable final TestClassRef testClass,
      final List<? extends Step> steps, final Collection<? extends Step> actSteps) {
    this(context, new TestMetadata(), unit, testClass, new StepSequence(steps), actSteps);
  }

  /** The test whose body this is, with the metadata. */
  public TestCase(final TestBody body, final TestMetadata metadata) {
    this(body.test(), new StepSequence(body.getSteps()));
    this.metadata = metadata;
  }

  /**
   * The statements, acting by the calls of the method under test among them, with the options
   * (such as the resolvers of the tested object's dependencies) and new artifacts.
   */
  public TestCase(final TestArtifacts artifacts, final TestEnvironment content, final List<?> statements,
      final ExecutableInvocation methodUnderTest, final TestOptions options) {
    this(content, new TestMetadata(), new TestUnit((ExecutableTerm) methodUnderTest, new UnitInfo(null)),
        null, new StepSequence(statements.stream().map(Step.class::cast).collect(Collectors.toList())),
        statements.stream().filter(step -> step instanceof InvocationStep
            && ((InvocationStep) step).method().equals(methodUnderTest)).map(Step.class::cast)
            .collect(Collectors.toList()));
    this.artifacts = artifacts;
    this.options = options;
    resolvers.addAll(options.getResolvers());
  }

  private TestCase(final TestEnvironment context, final TestMetadata metadata, final TestUnit unit,
      @Nullable final TestClassRef testClass, final StepSequence steps,
      final Collection<? extends Step> actSteps) {
    this.context = context;
    this.artifacts = new TestArtifacts(context);
    this.metadata = metadata;
    this.unit = unit;
    this.testClass = testClass;
    this.steps = steps;
    this.actSteps.addAll(actSteps);
  }

  /** A copy of the test with other steps, the same calls of the method under test among them. */
  private TestCase(final TestCase from, final StepSequence steps) {
    this(from.context, from.metadata.copy(), from.unit, from.testClass, steps, from.actSteps);
    frameworks.addAll(from.frameworks);
    fields.addAll(from.fields);
    typeAnnotations.addAll(from.typeAnnotations);
    annotations.addAll(from.annotations);
    rules.addAll(from.rules);
    imports.addAll(from.imports);
    mocks.addAll(from.mocks);
    resolvers.addAll(from.resolvers);
    contexts.addAll(from.contexts);
    pinned.addAll(from.pinned);
    mutations.addAll(from.mutations);
    selectors.addAll(from.selectors);
    testConfigs.addAll(from.testConfigs);
    artifacts = from.artifacts;
    options = from.options;
    origin = from.origin;
    qualityRating = from.qualityRating;
  }

  /** A copy with its own step sequence and metadata, holding the same steps. */
  public TestCase copy() {
    return new TestCase(this, new StepSequence(steps.getSteps()));
  }

  /** A copy with these steps instead, the same calls of the method under test among them. */
  public TestCase copyWith(final List<? extends Step> newSteps) {
    return new TestCase(this, new StepSequence(newSteps));
  }

  /** Same as {@link #copyWith(List)}. */
  public TestCase withStatements(final List<?> statements) {
    return copyWith(statements.stream().map(Step.class::cast).collect(Collectors.toList()));
  }

  // The steps.

  public StepSequence getSteps() {
    return steps;
  }

  /** Same as {@link #getSteps()}: the block of statements, to find steps in by reference. */
  public StepSequence getBlock() {
    return steps;
  }

  /** Same as {@link #getSteps()}. */
  public StepSequence stepIndex() {
    return steps;
  }

  @Override
  public TestBody getBody() {
    return new TestBody(steps, this);
  }

  @Override
  public TestBody body() {
    return getBody();
  }

  @Override
  public boolean hasSteps() {
    return steps.size() > 0;
  }

  /** The steps in order, as a copy. */
  public List<Step> getStatements() {
    return new ArrayList<>(steps.getSteps());
  }

  /** Same as {@link #getStatements()}: the steps with values the test holds. */
  public List<Step> getVariables() {
    return getStatements();
  }

  public TestSections getSections() {
    return new TestSections(steps.getSteps(), actSteps);
  }

  public SectionPlan sectionPlan() {
    return new SectionPlan(getSections());
  }

  /** The steps that only prepare the environment of the test, such as mocking a class. */
  public List<Step> getSetup() {
    return steps.getSteps().stream().filter(Step::isSetupOnly).collect(Collectors.toList());
  }

  /** The steps that must keep their value: no mutation of the test changes them. */
  public Set<Step> getPinnedSteps() {
    return pinned;
  }

  /** Same as {@link #getPinnedSteps()}. */
  public Set<Step> lockedSteps() {
    return pinned;
  }

  /** The steps the test cannot do without: the act steps and the assertions. */
  public Set<Step> getImportantSteps() {
    final Set<Step> important = Collections.newSetFromMap(new IdentityHashMap<>());
    important.addAll(actSteps);
    steps.getSteps().stream().filter(AssertStep.class::isInstance).forEach(important::add);
    return important;
  }

  /** Which steps use which, as the steps are now. */
  public UsageIndex getUsageIndex() {
    return new UsageIndex(steps.getSteps());
  }

  /** Same as {@link #getUsageIndex()}. */
  public ValueUsage getUsage() {
    return getUsageIndex();
  }

  // The method under test and the act.

  @Override
  public ExecutableTerm target() {
    return unit.getInvocation();
  }

  public ExecutableTerm methodUnderTest() {
    return unit.getInvocation();
  }

  /** The method or constructor under test. */
  public ExecutableTerm getInvocation() {
    return unit.getInvocation();
  }

  /** Same as {@link #getInvocation()}. */
  public ExecutableTerm getMethodUnderTest() {
    return getInvocation();
  }

  /** The unit under test. */
  public TestUnit getTarget() {
    return unit;
  }

  /** Same as {@link #getTarget()}. */
  public TestUnit getTargetInfo() {
    return unit;
  }

  @Override
  public List<InvocationStep> targetSteps() {
    return steps.getSteps().stream()
        .filter(actSteps::contains)
        .filter(InvocationStep.class::isInstance)
        .map(InvocationStep.class::cast)
        .collect(Collectors.toList());
  }

  /** The first call of the method under test; null if there is none. */
  @Nullable
  public InvocationStep getAct() {
    final List<InvocationStep> calls = targetSteps();
    return calls.isEmpty() ? null : calls.get(0);
  }

  /** Same as {@link #getAct()}. */
  @Nullable
  public InvocationStep getCall() {
    return getAct();
  }

  /** Same as {@link #getAct()}. */
  @Nullable
  public InvocationStep getPrimaryCall() {
    return getAct();
  }

  /** Same as {@link #getAct()}: the call whose result the assertions check. */
  @Nullable
  public InvocationStep getActResult() {
    return getAct();
  }

  /** The call whose value is the result of the test: the one marked so, else the act. */
  @Nullable
  public MatcherExpression getResult() {
    return steps.getSteps().stream().filter(step -> step instanceof InvocationStep
            && ((InvocationStep) step).isResult())
        .map(MatcherExpression.class::cast).reduce((first, second) -> second).orElse(getAct());
  }

  /** Where the act stands among the steps; -1 for no act. */
  public int getActIndex() {
    return steps.getSteps().indexOf(getAct());
  }

  /** The object the act is called on; null for a static method or a constructor. */
  @Nullable
  public Step getSubject() {
    final InvocationStep act = getAct();
    return act == null ? null : act.getReceiver();
  }

  /** The calls the test makes. */
  public List<CallStep> calls() {
    return steps.getSteps().stream()
        .filter(CallStep.class::isInstance)
        .map(CallStep.class::cast)
        .collect(Collectors.toList());
  }

  /** The calls of methods and constructors the test makes. */
  public List<MatcherExpression> getCalls() {
    return getMatchers();
  }

  /** The calls of methods and constructors, as the generators inspect them. */
  public List<MatcherExpression> getMatchers() {
    return steps.getSteps().stream()
        .filter(MatcherExpression.class::isInstance)
        .map(MatcherExpression.class::cast)
        .collect(Collectors.toList());
  }

  /** The calls of methods the test makes. */
  public List<MethodCall> getMethodCalls() {
    return steps.getSteps().stream()
        .filter(MethodCall.class::isInstance)
        .map(MethodCall.class::cast)
        .collect(Collectors.toList());
  }

  /** The assertion that the act throws, if the test expects an exception. */
  public Optional<AssertException> getExpectedException() {
    return steps.getSteps().stream().filter(AssertException.class::isInstance)
        .map(AssertException.class::cast).findFirst();
  }

  /** Whether the test asserts anything. */
  public boolean hasAssertions() {
    return steps.getSteps().stream().anyMatch(AssertStep.class::isInstance);
  }

  /** Whether the test has no assertion, so the writer adds a reminder to add one. */
  public boolean addTodoComments() {
    return steps.getSteps().stream().noneMatch(ExpectationStep.class::isInstance);
  }

  /** Whether the assertions check that calling a method returning nothing changed nothing. */
  public boolean assertUnchanged() {
    return !addTodoComments() && methodUnderTest().getReturnType().equals(TypeNames.VOID);
  }

  // Where the test runs.

  public TestEnvironment getEnvironment() {
    return context;
  }

  /** Same as {@link #getEnvironment()}. */
  public TestEnvironment environment() {
    return context;
  }

  /** Same as {@link #getEnvironment()}. */
  public TestEnvironment getTestContext() {
    return context;
  }

  /** Same as {@link #getEnvironment()}: what the test shares with every test of its class. */
  public TestEnvironment getStaticContext() {
    return context;
  }

  /** The types of the test, as the class loader it runs with loads them. */
  public TypeContext typeContext() {
    return TypeContext.of(types());
  }

  /** Same as {@link #typeContext()}. */
  public TypeContext getClassContext() {
    return typeContext();
  }

  private ClassLoaderTypes types() {
    return context.getEnvironment();
  }

  /** What a writer of a test like this one is made with. */
  public WriterSettings getWriterConfig() {
    return WriterSettings.of(types());
  }

  @Override
  public TypeSystem typeSystem() {
    return new TypeSystem(types().getClassLoader());
  }

  /** The contexts the test was written with besides its environment. */
  public List<Object> getContexts() {
    return contexts;
  }

  // What the test class and method get.

  @Override
  public List<Framework> frameworks() {
    return frameworks;
  }

  @Override
  public SortedSet<EncodedField> fields() {
    return fields;
  }

  /** Same as {@link #fields()}. */
  public SortedSet<EncodedField> getFields() {
    return fields;
  }

  @Override
  public List<AnnotationSpec> typeAnnotations() {
    return typeAnnotations;
  }

  /** Same as {@link #typeAnnotations()}. */
  public List<AnnotationSpec> getClassAnnotations() {
    return typeAnnotations;
  }

  /** The test class; without one given, the test class of the class of the method under test. */
  @Override
  public TestClassRef testClass() {
    return testClass != null ? testClass
        : new TestClassRef(ClassName.of(unit.getTargetClass()), null);
  }

  @Nullable
  public TestClassRef getTestClass() {
    return testClass;
  }

  /** The annotations of the test method. */
  public List<TestAnnotation> getAnnotations() {
    return annotations;
  }

  /** The rules the test class declares. */
  public List<TestRule> getRules() {
    return rules;
  }

  /** Names of classes to import besides those the steps use. */
  public Set<String> getImports() {
    return imports;
  }

  /** Names of classes to import besides those the steps use, with the rules' packages. */
  public Set<String> getImportOptions() {
    final Set<String> names = new LinkedHashSet<>(imports);
    for (final TestRule rule : rules) {
      names.add(rule.getPackageName());
    }
    return names;
  }

  /** What the test class mocks besides the mocks the steps make. */
  public Set<Object> getMocks() {
    return mocks;
  }

  /** The resolvers of the dependencies of the object under test. */
  public List<TypeResolver> getResolvers() {
    return resolvers;
  }

  public void setResolvers(final List<? extends TypeResolver> newResolvers) {
    resolvers.clear();
    resolvers.addAll(newResolvers);
  }

  /** Same as {@link #getResolvers()}: the test's arguments, such as the controller it calls. */
  public List<TypeResolver> getArguments() {
    return resolvers;
  }

  /** Same as {@link #getResolvers()}: the stages the test goes through. */
  public List<TypeResolver> getStages() {
    return resolvers;
  }

  /** The configurations of the test's framework, such as its Spring test configuration. */
  public List<Object> getTestConfigs() {
    return testConfigs;
  }

  public void setTestConfigs(final List<?> configs) {
    testConfigs.clear();
    testConfigs.addAll(configs);
  }

  /** The classes the test depends on besides the one under test: those of its configurations. */
  public List<Object> getDependencies() {
    return Collections.unmodifiableList(testConfigs);
  }

  /** The ways to pick this test among others. */
  public List<Object> getSelectors() {
    return selectors;
  }

  /** The changes to the fields of the object under test that the fuzz engine found for it. */
  public List<Mutation> getMutations() {
    return mutations;
  }

  public TestArtifacts getArtifacts() {
    return artifacts;
  }

  public TestOptions getOptions() {
    return options;
  }

  /** The test method, by its declaration. */
  public TestMethod getTestMethod() {
    return new TestMethod(this);
  }

  /** Same as {@link #getTestMethod()}. */
  public TestMethod getMethod() {
    return getTestMethod();
  }

  // What is known about the test.

  public TestMetadata getMetadata() {
    return metadata;
  }

  public void setMetadata(final TestMetadata metadata) {
    this.metadata = metadata;
  }

  /** Changes the metadata. */
  public void updateMetadata(final Consumer<? super TestMetadata> update) {
    update.accept(metadata);
  }

  /** Same as {@link #updateMetadata(Consumer)}. */
  public void editMetadata(final Consumer<? super TestMetadata> update) {
    updateMetadata(update);
  }

  /** Same as {@link #updateMetadata(Consumer)}. */
  public void edit(final Consumer<? super TestMetadata> update) {
    updateMetadata(update);
  }

  /** The name of the test; empty before it has one. */
  public String getName() {
    return metadata.getName();
  }

  @Override
  public Optional<BaseMessage> limitationMessage() {
    return metadata.getMessage();
  }

  public Optional<BaseMessage> getMessage() {
    return metadata.getMessage();
  }

  /** The message telling why only part of the test could be generated, if so. */
  public Optional<BaseMessage> partialMessage() {
    return metadata.getMessage();
  }

  /** Same as {@link #getMessage()}: the message recorded while the test was made. */
  public Optional<BaseMessage> getRecordedMessage() {
    return metadata.getMessage();
  }

  public void setMessage(final Optional<? extends BaseMessage> message) {
    metadata.setMessage(message);
  }

  /** Why the test is incomplete, if it is. */
  public Optional<BaseMessage> getIncompletenessReason() {
    return metadata.getMessage();
  }

  /** Records why the test is incomplete. */
  public void setIncompletenessReason(final BaseMessage reason) {
    metadata.setMessage(Optional.of(reason));
  }

  /** Same as {@link #setIncompletenessReason(BaseMessage)}: the test failed for the reason. */
  public void failWith(final BaseMessage reason) {
    setIncompletenessReason(reason);
  }

  /** Same as {@link #setIncompletenessReason(BaseMessage)}. */
  public void addMessage(final BaseMessage message) {
    setIncompletenessReason(message);
  }

  /** A test is written enabled unless it is incomplete, which its message tells. */
  public boolean isEnabled() {
    return !metadata.getMessage().isPresent();
  }

  /** Marks the test as a skeleton, to be completed by hand. */
  public void setSkeleton(final boolean skeleton) {
    metadata.setSkeleton(skeleton);
  }

  /** Marks the test as simple: written without the sections of a full test. */
  public void setSimple(final boolean simple) {
    metadata.setSimple(simple);
  }

  /** How the fuzz engine scored the test; below zero for a test to drop. */
  public int getScore() {
    return metadata.getScore();
  }

  /** Gives the test the next number among the tests registered. */
  public void register() {
    id = REGISTERED.incrementAndGet();
  }

  /** The number the test was registered with; 0 before it is. */
  public int getId() {
    return id;
  }

  /** A copy of the test to run again from its start: its steps, without what a run found. */
  public TestCase restart() {
    final TestCase copy = copy();
    copy.valid = false;
    copy.outcome = Optional.empty();
    return copy;
  }

  /** Whether running the test showed it to be valid. */
  public boolean isValid() {
    return valid;
  }

  public void setValid(final boolean valid) {
    this.valid = valid;
  }

  /** Where the test came from, such as the test it was made of. */
  public Optional<?> getOrigin() {
    return origin;
  }

  public void setOrigin(final Optional<?> origin) {
    this.origin = origin;
  }

  /** What running the test gave, once it ran. */
  public Optional<?> getOutcome() {
    return outcome;
  }

  public void setOutcome(final Optional<?> outcome) {
    this.outcome = outcome;
  }

  /**
   * Puts the steps in normal form, in place: every step after the steps it uses, in their order
   * where that allows.
   */
  public TestCase normalize() {
    final List<Step> ordered = TirNormalizer.inOperandOrder(steps.getSteps());
    @SuppressWarnings({"unchecked", "rawtypes"})
    final List<Step> entries = (List) steps.getEntries();
    entries.clear();
    entries.addAll(ordered);
    return this;
  }

  @Override
  public String toString() {
    return "test of " + unit.getInvocation() + ": " + steps;
  }

  /** Values for fields of the object under test, to write into it together. */
  public static final class Mutation {

    private final List<FieldEntry> entries;

    public Mutation(final List<FieldEntry> entries) {
      this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
    }

    public List<FieldEntry> getEntries() {
      return entries;
    }
  }

  /**
   * A copy with its own steps (with the same references), so that a change of the copy's steps,
   * as the refinement loop's variations make, leaves this test as it is.
   */
  public TestCase copyWithOwnSteps() {
    final Map<Step, Step> copies = new IdentityHashMap<>();
    final List<Step> copied = new ArrayList<>();
    for (final Step step : steps.getSteps()) {
      copies.put(step, step.copyStep());
      copied.add(copies.get(step));
    }
    copied.forEach(step -> copies.forEach(step::replaceOperand));
    final TestCase copy = new TestCase(this, new StepSequence(copied));
    copy.actSteps.clear();
    actSteps.forEach(step -> copy.actSteps.add(copies.getOrDefault(step, step)));
    copy.pinned.clear();
    pinned.forEach(step -> copy.pinned.add(copies.getOrDefault(step, step)));
    return copy;
  }
}
