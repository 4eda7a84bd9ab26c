package com.zalviren.tir;

import com.zalviren.tir.expression.LambdaExpression;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.step.LambdaParameterStep;
import com.zalviren.tir.step.LambdaStep;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.term.executable.Term;

import java.util.ArrayList;
import java.util.List;

/**
 * The writer of the body of a lambda that implements the functional method, such as {@code
 * Runnable.run}: what it writes becomes the lambda's body.
 */
public class LambdaWriter extends TestWriter {

  private final ExecutableTerm functionalMethod;

  protected LambdaWriter(final ClassLoaderTypes types, final ExecutableInvocation functionalMethod) {
    super(types);
    this.functionalMethod = (ExecutableTerm) functionalMethod;
  }

  public static LambdaWriter create(final ClassLoaderTypes types,
      final ExecutableInvocation functionalMethod) {
    return new LambdaWriter(types, functionalMethod);
  }

  /**
   * The lambda whose body is what was written; for a method with a result, the last step written
   * is the value returned.
   */
  public LambdaExpression toLambda() {
    final List<LambdaParameterStep> parameters = new ArrayList<>();
    for (final Term parameter : functionalMethod.getParameterTypes()) {
      parameters.add(new LambdaParameterStep(parameter));
    }
    final List<com.zalviren.tir.steps.model.Step> body = statements();
    final boolean returns = !functionalMethod.getReturnType().isVoid() && !body.isEmpty();
    return new LambdaStep(functionalMethod.getDeclaringType(), parameters, body,
        returns ? body.get(body.size() - 1) : null, functionalMethod);
  }
}
