/*
 * Builds a neighbour test in which the referenced step is swapped for a generated expression. The
 * replacement result is bound to the old step and put in its place, its statements are added, the
 * old step is removed, and the test is normalized before and after. Locked steps are never
 * replaced.
 */
package com.zalviren.fuzztest.action;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.provider.ObjectProviderResult;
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

import org.slf4j.Logger;

/** Replace an action step with a different expression */
public class ReplaceStep extends StepAction {

  private static final Logger LOG = LoggerFactory.getLogger(ReplaceStep.class);

  private ObjectProviderResult replacement;

  public ReplaceStep(
      TestCase test,
      int distributionMu,
      int distributionSigma,
      int steps,
      InitialAction initAction,
      int ordinal,
      Expression.Reference controller,
      ObjectProviderResult replacement,
      int tests,
      int calls,
      Map<Integer, Integer> lengthDistribution) {
    super(test, distributionMu, distributionSigma, steps, initAction, ordinal, tests, calls,
        lengthDistribution, controller);
    this.replacement = replacement;
  }

  @Override
  public final ActionSet expand(int numNeighbors) {
    final TestCase newTest = testCase.copyWithOwnSteps();
    final Expression tirStep =
        newTest
            .stepIndex()
            .find(this.step)
            .orElseThrow(() ->
                new AssertionError("Step reference " + step + " expected to exist in TIR"));

    // A locked step yields ActionSet.EMPTY, so no neighbour comes from this action.
    if (newTest.lockedSteps().contains(tirStep)) {
      return ActionSet.EMPTY;
    }

    final CodeFragment repl =
        new CodeFragment(replacement.term().getStatements(), replacement.term().getResult());
    // Binding happens on the fragment before the test is touched.
    repl.result().bindTo(tirStep);

    // The writer is created only after this normalization, so it works on the normalized test.
    newTest.normalize();
    TestWriter w = TestCaseWriter.forStep(newTest, tirStep);

    // The result takes the step's place first; prepare and append then add the statements the
    // result relies on.
    w.replace(tirStep, repl.result());

    BiFunction<TypeFactory, String, List> typeFactory =
        (back, depth) -> Collections.singletonList(Defaults.standard());

    w.prepare(repl, typeFactory);
    w.append(repl);

    // The old step is removed only after the replacement and its statements are in the test.
    w.remove(tirStep);
    // Normalized again after removal.
    newTest.normalize();

    return new ActionSet(newTest);
  }

  @Override
  protected final void appendDetails(StringBuilder b) {
    super.appendDetails(b);
    b.append(": replace by ");
    b.append(replacement);
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj) || !replacement.equals(((ReplaceStep) obj).replacement)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), replacement.hashCode());
  }
}
