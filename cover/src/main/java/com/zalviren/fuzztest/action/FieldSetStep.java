/*
 * Builds a neighbour test that assigns a generated value to a reflected field of the referenced
 * step. The value's statements are added through a writer bound to the step, then a field
 * assignment on the step uses the value's result. Equality and hashing combine the StepAction
 * state with the value and the Field.
 */
package com.zalviren.fuzztest.action;

import com.zalviren.cover.commons.reflect.ReflectionUtils;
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

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

/** Set a field of an action step to a generated value */
public class FieldSetStep extends StepAction {

  static {
    LoggerFactory.getLogger(FieldSetStep.class);
  }

  private ObjectProviderResult fieldValue;
  private Field field;

  public FieldSetStep(
      TestCase test,
      int distributionMu,
      int distributionSigma,
      int steps,
      InitialAction initAction,
      int ordinal,
      Expression.Reference controller,
      ObjectProviderResult fieldValue,
      Field field,
      int tests,
      int calls,
      Map<Integer, Integer> lengthDistribution) {
    super(test, distributionMu, distributionSigma, steps, initAction, ordinal, tests, calls,
        lengthDistribution, controller);
    this.fieldValue = fieldValue;
    this.field = field;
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
    final TestWriter w = TestCaseWriter.forStep(newTest, tirStep);

    BiFunction<TypeFactory, String, List> p =
        (back, depth) -> Collections.singletonList(Defaults.standard());
    // The generated term's statements and result form one fragment, so the value is computed in
    // the test before it is assigned.
    CodeFragment fieldExpr =
        new CodeFragment(fieldValue.term().getStatements(), fieldValue.term().getResult());
    // prepare and append must come before setField, which refers to fieldExpr.result().
    w.prepare(fieldExpr, p);
    w.append(fieldExpr);

    // This check runs only when the JVM has assertions enabled (-ea); otherwise nothing is checked
    // at this point.
    assert !ReflectionUtils.isFinal(field) : "Cannot set final fields";

    // tirStep is the object whose field receives the value.
    w.setField(field, tirStep, fieldExpr.result());

    return new ActionSet(newTest);
  }

  @Override
  protected final void appendDetails(StringBuilder b) {
    super.appendDetails(b);
    b.append(": append '");
    // Renders as (step).fieldName = value.
    b.append("(").append(step).append(").").append(field.getName()).append(" = ");
    b.append(fieldValue);
    b.append("'");
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)
        || !fieldValue.equals(((FieldSetStep) obj).fieldValue)
        || !field.equals(((FieldSetStep) obj).field)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), fieldValue.hashCode(), field.hashCode());
  }
}
