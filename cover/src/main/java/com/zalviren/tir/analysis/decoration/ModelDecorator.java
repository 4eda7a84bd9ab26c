package com.zalviren.tir.analysis.decoration;

import com.zalviren.tir.TestWriter;
import com.zalviren.tir.execution.validation.ExpressionValidator;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

/** Checks the writer of a test before the test is built of it. */
public final class ModelDecorator {

  private ModelDecorator() {
  }

  /** Same as {@link ExpressionValidator#validate}. */
  public static void validateDecorated(final TestWriter writer, final ExecutableInvocation invocation) {
    ExpressionValidator.validate(writer, invocation);
  }
}
