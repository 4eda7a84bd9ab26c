package com.zalviren.tir.code;

import com.zalviren.tir.code.expressions.TypedExpression;
import com.zalviren.tir.model.code.ops.CodeElement;

/** A step that makes an object: a constructor call or a mock. */
public interface InstanceNode extends TypedExpression, CodeElement {
}
