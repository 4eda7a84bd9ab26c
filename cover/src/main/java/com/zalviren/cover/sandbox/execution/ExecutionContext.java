package com.zalviren.cover.sandbox.execution;

/** Keeps the {@link ThreadDomain} of each thread: which kind of code it is running. */
public final class ExecutionContext {

  /** Threads start {@link ThreadDomain#UNKNOWN} until they are switched. */
  private static final ThreadLocal<ThreadDomain> DOMAIN =
      ThreadLocal.withInitial(() -> ThreadDomain.UNKNOWN);

  private ExecutionContext() {}

  /**
   * Marks the current thread as running code under our control until the returned domain is
   * closed, which restores the thread's previous domain.
   */
  public static TemporaryThreadDomain switchToCodeUnderOurControl() {
    return switchTo(ThreadDomain.CODE_UNDER_OUR_CONTROL);
  }

  private static TemporaryThreadDomain switchTo(ThreadDomain domain) {
    ThreadDomain previous = DOMAIN.get();
    DOMAIN.set(domain);
    return () -> DOMAIN.set(previous);
  }
}
