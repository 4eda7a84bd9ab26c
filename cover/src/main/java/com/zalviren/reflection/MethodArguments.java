package com.zalviren.reflection;

import com.zalviren.tir.TestWriter;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.expression.ValueArgument;
import com.zalviren.tir.model.MethodInfo;
import com.zalviren.tir.term.executable.Term;

import java.util.Arrays;

/** The arguments of a call of a method: one for each of its parameters, in order. */
public final class MethodArguments {

  private final Term[] parameterTypes;

  private MethodArguments(final Term[] parameterTypes) {
    this.parameterTypes = parameterTypes;
  }

  public static MethodArguments of(final MethodInfo method) {
    return new MethodArguments(method.getParameterTypes());
  }

  /**
   * The arguments the writer passes: a parameter of the type of a given argument takes the first
   * such argument's value, any other the default value of its type (zero, false or null).
   */
  public Expression[] write(final TestWriter writer, final ValueArgument... given) {
    final Expression[] arguments = new Expression[parameterTypes.length];
    for (int i = 0; i < parameterTypes.length; i++) {
      final Term type = parameterTypes[i];
      arguments[i] = Arrays.stream(given)
          .filter(argument -> argument.getType().equals(type.getJavaClass()))
          .findFirst()
          .map(ValueArgument::getValue)
          .orElseGet(() -> writer.defaultValue(type));
    }
    return arguments;
  }
}
