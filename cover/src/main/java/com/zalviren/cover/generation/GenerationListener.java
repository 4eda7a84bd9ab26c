package com.zalviren.cover.generation;

import com.zalviren.cover.commons.listeners.TestCaseProductionListener;

/** GenerationListener is used to monitor test generation. */
public interface GenerationListener
    extends TestCaseProductionListener, SessionListener, LegacyLogListener, MessageListener {
  /**
   * Called to report progress.
   *
   * @param progress describes a phase of test generation or analysis.
   */
  default void onProgress(Progress progress) {}

  /** Called when test generation is finished. */
  default void onFinished(boolean fullyImplemented) {}

  /**
   * A no-op by default like the other callbacks here; AnalyticsReporter does not override it.
   */
  default void onClassStarted(final ClassTask classTask) {}
}
