package com.zalviren.tir.replay.scenario;

import com.zalviren.tir.TestWriter;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import java.util.Collections;

/** Prepares a writer for a scenario of an invocation. */
public final class ScenarioSetup {

  private ScenarioSetup() {
  }

  /** Has the tests the writer builds import the class that declares the invocation. */
  public static void prepare(final TestWriter writer, final ExecutableInvocation invocation) {
    writer.addImports(Collections.singleton(invocation.getDeclaringType().getName()));
  }
}
