package com.zalviren.tir.analysis.source;

import com.zalviren.tir.TestWriter;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import java.util.Collections;

/** Records where the code a test exercises stands. */
public final class SourceLocations {

  private SourceLocations() {
  }

  /** Has the tests the writer builds import the class that declares the invocation. */
  public static void record(final TestWriter writer, final ExecutableInvocation invocation) {
    writer.addImports(Collections.singleton(invocation.getDeclaringType().getName()));
  }
}
