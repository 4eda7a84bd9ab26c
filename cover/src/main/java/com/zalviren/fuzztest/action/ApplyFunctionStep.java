/*
 * Builds a neighbour test by passing the referenced step of a step-owning test copy to a stored
 * function, then appending the code fragment that the function returns after that step. The
 * description shows the function, and equality and hashing add it to the StepAction state.
 */
package com.zalviren.fuzztest.action;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.provider.DirectCallResult;
import com.zalviren.fuzztest.engine.ActionSet;
import com.zalviren.tir.CodeFragment;
import com.zalviren.tir.Defaults;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

/** Append the fragment that a function derives from an action step */
public class ApplyFunctionStep extends StepAction {

  static {
    LoggerFactory.getLogger(ApplyFunctionStep.class);
  }

  private DirectCallResult function;
  private String name;
  /**
   * Public and read directly; expand does not consult it.
   */
  public final boolean enabled;

  public ApplyFunctionStep(
      TestCase test,
      int distributionMu,
      int distributionSigma,
      int steps,
      InitialAction initAction,
      int ordinal,
      Expression.Reference controller,
      DirectCallResult function,
      String name,
      int tests,
      int calls,
      Map<Integer, Integer> lengthDistribution,
      boolean enabled) {
    super(test, distributionMu, distributionSigma, steps, initAction, ordinal, tests, calls,
        lengthDistribution, controller);
    this.function = function;
    this.name = name;
    this.enabled = enabled;
  }

  @Override
  public final ActionSet expand(int numNeighbors) {
    final TestCase newTest = testCase.copyWithOwnSteps();
    final Expression tirStep =
        newTest
            .stepIndex()
            .find(this.step)
            .orElseThrow(
                () ->
                    new AssertionError("Step reference " + step + " expected to exist in TIR"));

    // Precondition: the function's call must return a CodeFragment for this step, or the cast
    // throws ClassCastException.
    CodeFragment newTirExpression = (CodeFragment) function.call.apply(tirStep);

    final TestWriter w = TestCaseWriter.forStep(newTest, tirStep);

    // Ignores its arguments and always supplies a one-element list with Defaults.standard() as the
    // type defaults for prepare.
    BiFunction<TypeFactory, String, List> p =
        (back, depth) -> Collections.singletonList(Defaults.standard());
    // The fragment is prepared before it is appended, through a writer bound to the step.
    w.prepare(newTirExpression, p);
    w.append(newTirExpression);

    return new ActionSet(newTest);
  }

  @Override
  protected final void appendDetails(StringBuilder b) {
    super.appendDetails(b);
    b.append(": append ");
    b.append(function);
  }

  @Override
  public boolean equals(Object obj) {
    // Functions are compared by identity and hashed by rank; name and enabled take no part.
    if (!super.equals(obj)
        || !function.equals(((ApplyFunctionStep) obj).function)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Hashes only the function's rank, so functions that equals treats as equal must share a rank
    // for hash-based sets to work.
    return Objects.hash(super.hashCode(), function.rank);
  }
}
