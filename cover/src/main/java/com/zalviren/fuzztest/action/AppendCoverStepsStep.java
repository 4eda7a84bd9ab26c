/*
 * Builds a neighbour test by taking a step-owning copy of the test, finding the referenced step in
 * it, and appending each stored generated input as a call whose receiver is that step. The inputs
 * are rebound to the test's type resolver once, when the action is built, so expansion and
 * equality both work on the rebound forms. Equality and hashing add the input list to the
 * StepAction state.
 */
package com.zalviren.fuzztest.action;

import com.zalviren.cover.provider.GeneratedInput;
import com.zalviren.fuzztest.engine.ActionSet;
import com.zalviren.tir.CodeFragment;
import com.zalviren.tir.Defaults;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.expr.CallExpression;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;

/** Append a given TIR step sequence after some existing TIR step */
public class AppendCoverStepsStep extends StepAction {

  static {
    LoggerFactory.getLogger(AppendCoverStepsStep.class);
  }

  /**
   * Rebound inputs, kept in the order given; expand appends them in this same order.
   */
  private final List<GeneratedInput> steps;

  public AppendCoverStepsStep(
      TestCase testCase,
      int rootAction,
      int actionOrdinal,
      int repetition,
      InitialAction initial,
      int test,
      Expression.Reference controller,
      List<GeneratedInput> steps,
      int calls,
      int order,
      Map<Integer, Integer> lengthDistribution) {
    super(testCase, rootAction, actionOrdinal, repetition, initial, test, calls, order,
        lengthDistribution, controller);
    // Each input's term is rebound through the test environment's type resolver, while rank and
    // generator are carried over unchanged; the caller's list itself is not kept.
    this.steps =
        steps.stream()
            .map(
                step ->
                    new GeneratedInput(
                        step.term.rebind(testCase.environment().typeResolver()),
                        step.rank,
                        step.generator))
            .collect(Collectors.toList());
  }

  @Override
  public final ActionSet expand(int numNeighbors) {
    // All edits go to newTest. The step is looked up in it, and a missing step raises
    // AssertionError rather than giving an empty set.
    final TestCase newTest = testCase.copyWithOwnSteps();
    Expression tirStep =
        newTest
            .stepIndex()
            .find(this.step)
            .orElseThrow(
                () ->
                    new AssertionError("Step reference " + step + " expected to exist in TIR"));

    TestWriter w = TestCaseWriter.forStep(newTest, tirStep);

    for (GeneratedInput cover : steps) {
      GeneratedInput newStep = cover;
      // Type-default provider for prepare: it ignores both arguments and always answers a
      // one-element list holding Defaults.standard().
      BiFunction<TypeFactory, String, List> p = (br, pkg) -> {
        return Collections.singletonList(Defaults.standard());
      };
      CodeFragment tirExpression =
          new CodeFragment(newStep.term.getStatements(), newStep.term.getResult());
      ((CallExpression) tirExpression.result()).setReceiver(tirStep);
      // prepare runs before append, and the same writer bound to the step serves every input.
      w.prepare(tirExpression, p);
      w.append(tirExpression);
    }

    return new ActionSet(newTest);
  }

  @Override
  protected final void appendDetails(final StringBuilder b) {
    super.appendDetails(b);
    b.append(": append ");
    b.append(steps);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof AppendCoverStepsStep)) {
      return false;
    }
    if (!super.equals(obj)) {
      return false;
    }
    AppendCoverStepsStep that = (AppendCoverStepsStep) obj;
    return Objects.equals(this.steps, that.steps);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), steps);
  }
}
