package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;
import java.util.Optional;

import com.zalviren.tir.steps.core.TestStep;
import com.zalviren.tir.steps.model.Step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import javax.annotation.Nullable;

/**
 * The steps of a test in order. The step lists it hands out are views of the same steps typed
 * as the interface the caller asks for: every one of them is a {@link Step}.
 */
public final class StepSequence implements Iterable<Step> {

  private final List<Step> steps;
  @Nullable private final Step result;

  public StepSequence() {
    this(Collections.emptyList());
  }

  public StepSequence(final List<? extends Step> steps) {
    this(steps, null);
  }

  /** The steps and the one among them whose value the sequence computes. */
  public StepSequence(final List<? extends Step> steps, @Nullable final Step result) {
    this.steps = new ArrayList<>(steps);
    this.result = result;
  }

  @Override
  public Iterator<Step> iterator() {
    return steps.iterator();
  }

  /** The steps, changeable: removing or adding here changes the sequence. Every entry is a step. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public List<TestStep> getEntries() {
    return (List) steps;
  }

  /** The steps in order, as a copy. */
  public List<TestStep> getOrderedSteps() {
    return new ArrayList<>(steps);
  }

  public List<Step> getSteps() {
    return Collections.unmodifiableList(steps);
  }

  public List<Step> steps() {
    return getSteps();
  }

  /** The last step, whose value the sequence computes; null for no steps. */
  public Step lastStep() {
    return steps.isEmpty() ? null : steps.get(steps.size() - 1);
  }

  /** The step whose value the sequence computes: the one given, else the last step. */
  public Step getResult() {
    return result != null ? result : lastStep();
  }

  public int size() {
    return steps.size();
  }

  /** Same as {@link #size()}. */
  public int count() {
    return steps.size();
  }

  /** Same as {@link #getEntries()}, typed as steps: removing or adding here changes the sequence. */
  public List<Step> asList() {
    return steps;
  }

  /** Same as {@link #getSteps()}: the steps, each a value later steps can use. */
  public List<Step> getVariables() {
    return getSteps();
  }

  /** The step with the reference. */
  public Optional<Step> find(final Expression.Reference reference) {
    return steps.stream().filter(step -> step.getReference().equals(reference)).findFirst();
  }

  @Override
  public String toString() {
    return steps.toString();
  }

  /** Same as {@link #getEntries()}, as any of the interfaces every step implements. */
  @SuppressWarnings("unchecked")
  public <S> List<S> getStatements() {
    return (List<S>) steps;
  }
}
