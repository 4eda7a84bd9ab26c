package com.zalviren.tir.step;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.expression.LambdaExpression;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.types.TypeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import com.google.common.collect.ImmutableList;

/** A lambda: parameters, body steps and the step whose value it returns. */
public class LambdaStep extends Step implements LambdaExpression {

  private final ImmutableList<LambdaParameterStep> parameters;
  private List<Step> body;
  private Step resultStep;
  private final ExecutableTerm functionalMethod;

  public LambdaStep(final TypeInfo type, final List<LambdaParameterStep> parameters, final List<Step> body, final Step resultStep, final ExecutableTerm functionalMethod) {
    super(type);
    this.parameters = ImmutableList.copyOf(parameters);
    this.body = Collections.unmodifiableList(new ArrayList<>(body));
    this.resultStep = resultStep;
    this.functionalMethod = functionalMethod;
  }

  public ImmutableList<LambdaParameterStep> parameters() {
    return parameters;
  }

  public List<Step> body() {
    return body;
  }

  public Step resultStep() {
    return resultStep;
  }

  public ExecutableTerm functionalMethod() {
    return functionalMethod;
  }

  @Override
  public void replaceOperand(final Step from, final Step to) {
    super.replaceOperand(from, to);
    body = body.stream().map(step -> step == from ? to : step).collect(Collectors.toList());
    if (resultStep == from) {
      resultStep = to;
    }
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitLambda(this);
  }
}
