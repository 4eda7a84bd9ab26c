package com.zalviren.tir;

import com.zalviren.cover.message.BaseMessage;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.step.AssertStep;
import com.zalviren.tir.utils.TirNormalizer;
import com.zalviren.tir.model.target.ref.TestClassRef;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.base.CallStep;
import com.zalviren.tir.steps.base.ExpectationStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.types.TypeNames;
import com.zalviren.tir.types.TypeSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;
import javax.annotation.Nullable;

/**
 * One generated test: the steps that arrange the inputs, call the method under test (the act
 * steps) and assert on the outcome, with the environment it runs in and what is known about it.
 */
public class TestCase implements TirMethod, CoveringSet {

  /** Where the test runs. */
  public final TestEnvironment context;
  /** What is known about the test besides its steps. */
  public final TestMetadata metadata;
  /** The unit the test is about. */
  public final TestUnit unit;

  private final StepSequence steps;
  private final Set<Step> actSteps = Collections.newSetFromMap(new IdentityHashMap<>());
  private final TestClassRef testClass;
  private final List<Framework> frameworks = new ArrayList<>();
  private final SortedSet<EncodedField> fields = new TreeSet<>();
  private final List<AnnotationSpec> typeAnnotations = new ArrayList<>();
  private final List<TestAnnotation> annotations = new ArrayList<>();
  private final List<TestRule> rules = new ArrayList<>();

  /**
   * @param context where the test runs
   * @param unit the method or constructor under test
   * @param testClass the test class being written
   * @param steps the steps, in order
   * @param actSteps the steps among them that call the method under test
   */
  public TestCase(final TestEnvironment context, final TestUnit unit, final TestClassRef testClass,
      final List<? extends Step> steps, final Collection<? extends Step> actSteps) {
    this(context, new TestMetadata(), unit, testClass, new StepSequence(steps), actSteps);
  }

  private TestCase(final TestEnvironment context, final TestMetadata metadata, final TestUnit unit,
      final TestClassRef testClass, final StepSequence steps,
      final Collection<? extends Step> actSteps) {
    this.context = context;
    this.metadata = metadata;
    this.unit = unit;
    this.testClass = testClass;
    this.steps = steps;
    this.actSteps.addAll(actSteps);
  }

  /** A copy with its own step sequence and metadata, holding the same steps. */
  public TestCase copy() {
    final TestCase copy = new TestCase(context, metadata.copy(), unit, testClass,
        new StepSequence(steps.getSteps()), actSteps);
    copy.frameworks.addAll(frameworks);
    copy.fields.addAll(fields);
    copy.typeAnnotations.addAll(typeAnnotations);
    copy.annotations.addAll(annotations);
    copy.rules.addAll(rules);
    return copy;
  }

  public StepSequence getSteps() {
    return steps;
  }

  @Override
  public TestBody getBody() {
    return new TestBody(steps);
  }

  @Override
  public TestBody body() {
    return getBody();
  }

  @Override
  public boolean hasSteps() {
    return steps.size() > 0;
  }

  public TestSections getSections() {
    return new TestSections(steps.getSteps(), actSteps);
  }

  public SectionPlan sectionPlan() {
    return new SectionPlan(getSections());
  }

  @Override
  public ExecutableTerm target() {
    return unit.getInvocation();
  }

  public ExecutableTerm methodUnderTest() {
    return unit.getInvocation();
  }

  @Override
  public List<InvocationStep> targetSteps() {
    return steps.getSteps().stream()
        .filter(actSteps::contains)
        .filter(InvocationStep.class::isInstance)
        .map(InvocationStep.class::cast)
        .collect(Collectors.toList());
  }

  /** The calls the test makes. */
  public List<CallStep> calls() {
    return steps.getSteps().stream()
        .filter(CallStep.class::isInstance)
        .map(CallStep.class::cast)
        .collect(Collectors.toList());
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

  public void setMessage(final Optional<? extends BaseMessage> message) {
    metadata.setMessage(message);
  }

  /** A test is written enabled unless it is incomplete, which its message tells. */
  public boolean isEnabled() {
    return !metadata.getMessage().isPresent();
  }

  /** Whether the test has no assertion, so the writer adds a reminder to add one. */
  public boolean addTodoComments() {
    return steps.getSteps().stream().noneMatch(ExpectationStep.class::isInstance);
  }

  /** Whether the assertions check that calling a method returning nothing changed nothing. */
  public boolean assertUnchanged() {
    return !addTodoComments() && methodUnderTest().getReturnType().equals(TypeNames.VOID);
  }

  @Override
  public List<Framework> frameworks() {
    return frameworks;
  }

  /** The types of the test, as the class loader it runs with loads them. */
  public TypeContext typeContext() {
    return TypeContext.of(new ClassLoaderTypes(context.getEnvironment().getClassLoader()));
  }

  @Override
  public TypeSystem typeSystem() {
    return new TypeSystem(context.getEnvironment().getClassLoader());
  }

  @Override
  public SortedSet<EncodedField> fields() {
    return fields;
  }

  @Override
  public List<AnnotationSpec> typeAnnotations() {
    return typeAnnotations;
  }

  @Override
  public TestClassRef testClass() {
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
  public Set<String> getImportOptions() {
    final Set<String> imports = new LinkedHashSet<>();
    for (final TestRule rule : rules) {
      imports.add(rule.getPackageName());
    }
    return imports;
  }

  // The names the fuzz engine (001) gives these parts of a test.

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

  /** The steps in order, as a copy. */
  public List<Step> getStatements() {
    return new ArrayList<>(steps.getSteps());
  }

  /** Whether the test asserts anything. */
  public boolean hasAssertions() {
    return steps.getSteps().stream().anyMatch(AssertStep.class::isInstance);
  }

  public TestEnvironment getEnvironment() {
    return context;
  }

  public TestMetadata getMetadata() {
    return metadata;
  }

  public TestClassRef getTestClass() {
    return testClass;
  }

  /** Same as {@link #fields()}. */
  public SortedSet<EncodedField> getFields() {
    return fields;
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

  /** Marks the test as a skeleton, to be completed by hand. */
  public void setSkeleton(final boolean skeleton) {
    metadata.setSkeleton(skeleton);
  }

  /** A copy with these steps instead, the same calls of the method under test among them. */
  public TestCase copyWith(final List<? extends Step> newSteps) {
    final TestCase copy = new TestCase(context, metadata.copy(), unit, testClass,
        new StepSequence(newSteps), actSteps);
    copy.frameworks.addAll(frameworks);
    copy.fields.addAll(fields);
    copy.typeAnnotations.addAll(typeAnnotations);
    copy.annotations.addAll(annotations);
    copy.rules.addAll(rules);
    return copy;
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
}
