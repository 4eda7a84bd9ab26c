package com.zalviren.tir;

import com.zalviren.tir.expr.call.InvocationResult;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.expr.value.arg.ExpressionArgument;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.term.executable.ExecutableTerm;

import java.util.List;
import com.zalviren.tir.model.loading.ClassLoaderTypes;

/** The writer the input rules write a value with, to build it into a code block. */
public class ExpressionBuilder extends TestWriter {

  protected ExpressionBuilder(final ClassLoaderTypes types) {
    super(types);
  }

  public static ExpressionBuilder create(final ClassLoaderTypes types) {
    return new ExpressionBuilder(types);
  }

  /** The steps written and the value, which they compute. */
  public CodeBlock build(final Expression value) {
    return new CodeBlock(collect(value), value);
  }

  /**
   * A call of the method on the receiver with the arguments' expressions; type arguments, if any,
   * instantiate the method's type parameters.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public InvocationResult invocation(final ExecutableInvocation method, final Expression receiver,
      final List<?> typeArguments, final List<? extends ExpressionArgument> arguments) {
    final ExecutableTerm executable = typeArguments.isEmpty() ? (ExecutableTerm) method
        : ((ExecutableTerm) method).getDeclaringType().forExecutable(method.getExecutable())
            .withTypeArguments((List) typeArguments);
    return invoke(executable, receiver,
        arguments.stream().map(ExpressionArgument::getExpression).toArray(Expression[]::new));
  }
}
