package com.zalviren.tir.setup.common;

import com.zalviren.tir.TestWriter;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.replay.scenario.ScenarioSetup;

/** Prepares the writer of a test of an invocation. */
public final class TestPreparation {

  private TestPreparation() {
  }

  /** Same as {@link ScenarioSetup#prepare}. */
  public static void prepare(final TestWriter writer, final ExecutableInvocation invocation) {
    ScenarioSetup.prepare(writer, invocation);
  }
}
