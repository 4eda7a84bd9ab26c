package com.zalviren.tir;

import com.zalviren.tir.ast.stmt.Node;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.step.ImmediateStep;
import com.zalviren.tir.steps.model.Step;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.annotation.Nullable;

/**
 * The statements of a test body, in order: its steps. The body of a built test also knows the
 * test, so a test can be made of it (see {@link TestCase#TestCase(TestBody, TestMetadata)}).
 */
public class TestBody implements Iterable<Step> {

  private final StepSequence steps;
  @Nullable private final TestCase test;

  public TestBody(final StepSequence steps) {
    this(steps, null);
  }

  TestBody(final StepSequence steps, @Nullable final TestCase test) {
    this.steps = steps;
    this.test = test;
  }

  /** The test whose body this is. */
  TestCase test() {
    if (test == null) {
      throw new TirException("The body " + steps + " belongs to no test");
    }
    return test;
  }

  @Override
  public Iterator<Step> iterator() {
    return steps.iterator();
  }

  /** The statements, as any of the interfaces every step implements; changeable. */
  @SuppressWarnings("unchecked")
  public <S> List<S> getStatements() {
    return (List<S>) steps.getEntries();
  }

  public List<Step> getSteps() {
    return steps.getSteps();
  }

  public List<Step> steps() {
    return steps.getSteps();
  }

  /** Same as {@link #getSteps()}. */
  public List<Step> toList() {
    return getSteps();
  }

  /** Same as {@link #getSteps()}: the terms the body is made of. */
  public List<Step> getTerms() {
    return getSteps();
  }

  public Stream<Step> stream() {
    return getSteps().stream();
  }

  /** Same as {@link #stream()}. */
  public Stream<Expression> streamExpressions() {
    return getSteps().stream().map(Expression.class::cast);
  }

  public int getStatementCount() {
    return steps.size();
  }

  /** The values of the literals, in order. */
  public List<Object> getLiterals() {
    return getSteps().stream().filter(ImmediateStep.class::isInstance)
        .map(step -> ((ImmediateStep) step).value()).collect(Collectors.toList());
  }

  /** The step whose value the body computes. */
  public Node root() {
    return steps.getResult();
  }

  /** Where the test of the body runs. */
  public TestEnvironment getEnvironment() {
    return test().getEnvironment();
  }

  /** Same as {@link #getEnvironment()}. */
  public TestEnvironment getScope() {
    return getEnvironment();
  }

  @Override
  public String toString() {
    return steps.toString();
  }
}
