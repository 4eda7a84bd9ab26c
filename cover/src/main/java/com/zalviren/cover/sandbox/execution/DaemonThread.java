package com.zalviren.cover.sandbox.execution;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Every thread created in this package should be using this, to ensure the JVM can always exit.
 */
public class DaemonThread {

  /**
   * Threads come unstarted from the JDK default factory, which supplies their names, group and
   * priority.
   */
  public static final ThreadFactory DEFAULT_THREAD_FACTORY = Executors.defaultThreadFactory();

  /** Return a daemon thread for the given runnable. */
  public static Thread factory(final Runnable r) {
    final Thread t = DEFAULT_THREAD_FACTORY.newThread(r);
    // Must be set before start. Daemon threads do not stop the JVM from exiting.
    t.setDaemon(true);
    return t;
  }
}
