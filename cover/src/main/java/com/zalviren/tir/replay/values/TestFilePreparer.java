package com.zalviren.tir.replay.values;

import com.zalviren.tir.TestWriter;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.replay.scenario.ScenarioSetup;

/** Prepares the writer of a test file for tests of an invocation. */
public final class TestFilePreparer {

  private TestFilePreparer() {
  }

  /** Same as {@link ScenarioSetup#prepare}. */
  public static void prepare(final TestWriter writer, final ExecutableInvocation invocation) {
    ScenarioSetup.prepare(writer, invocation);
  }
}
