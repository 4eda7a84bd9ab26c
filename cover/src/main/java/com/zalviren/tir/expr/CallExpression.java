package com.zalviren.tir.expr;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.expr.refs.ValueRef;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.step.MethodReferenceStep;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.model.core.TypeModel;
import com.zalviren.tir.types.model.member.MethodReference;
import com.zalviren.tir.expr.value.ValueExpression;

import javax.annotation.Nullable;

/** A call of a method or constructor. Every call step is one. */
public interface CallExpression extends ValueExpression {

  /**
   * Has the call made on another receiver.
   *
   * @throws IllegalStateException for a call without a receiver
   */
  void setReceiver(Expression receiver);

  /** The executable called. */
  ExecutableTerm getInvocation();

  /** The call as a statement of its own: the call itself. */
  default CallExpression toStatement() {
    return this;
  }

  /**
   * The method as a value of the functional type: a reference to the method, called on the value
   * the target refers to, or static without a target.
   */
  static CallExpression of(@Nullable final ValueRef target, final ExecutableInvocation method,
      final TypeModel functionalType) {
    final ExecutableTerm executable = (ExecutableTerm) method;
    final MethodReferenceStep reference = new MethodReferenceStep((TypeInfo) functionalType,
        executable.getDeclaringType(), null,
        MethodReference.of(executable.getDeclaringType(), executable.getName(), java.util.Collections.emptyList(),
            java.util.Arrays.asList(executable.getExecutable().getParameterTypes())));
    reference.setReceiverReference(target);
    return reference;
  }
}
