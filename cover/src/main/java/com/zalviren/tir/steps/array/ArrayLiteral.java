package com.zalviren.tir.steps.array;

import com.zalviren.tir.expr.arrays.ArrayExpression;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

import java.util.List;

/** An array of element steps, as loaded from a test file. */
public class ArrayLiteral extends ArrayLiteralStep implements ArrayExpression {

  public ArrayLiteral(final TypeInfo arrayType, final List<?> elements) {
    super(arrayType, elements);
  }

  public List<Step> getElements() {
    return elements();
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
