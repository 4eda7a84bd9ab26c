package com.zalviren.tir.execution.validation;

import com.zalviren.tir.TestWriter;
import com.zalviren.tir.TirException;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

/** Checks that a writer can write a call of an executable. */
public final class ExpressionValidator {

  private ExpressionValidator() {
  }

  /**
   * Checks that the class declaring the executable is the one the writer's class loader loads,
   * so the call the writer writes runs the executable.
   *
   * @throws TirException if the writer's types load another class of that name, or none
   */
  public static void validate(final TestWriter writer, final ExecutableInvocation executable) {
    final Class<?> declaring = executable.getExecutable().getDeclaringClass();
    final Class<?> loaded;
    try {
      loaded = Class.forName(declaring.getName(), false, writer.types().getClassLoader());
    } catch (final ClassNotFoundException e) {
      throw new TirException("The writer's types have no " + declaring.getName());
    }
    if (loaded != declaring) {
      throw new TirException(declaring.getName() + " is another class in the writer's types");
    }
  }
}
