package com.zalviren.assertion.instrumentation;

/**
 * Receives the local variables that an instrumented test method records. Results are kept per
 * thread: the thread that ran the test reads them.
 */
public final class LocalVariableRecorder {
  private static final ThreadLocal<LocalVariableRecord> current = new ThreadLocal<>();

  private LocalVariableRecorder() {}

  /** Called each time the instrumented line is reached: the last visit's values are kept. */
  public static void start() {
    current.set(new LocalVariableRecord());
  }

  public static void record(int index, Object value) {
    current.get().put(index, value);
  }

  /** The values recorded on this thread, which are then forgotten; null if none were recorded. */
  public static LocalVariableRecord getResultsAndClear() {
    LocalVariableRecord record = current.get();
    current.remove();
    return record;
  }
}
