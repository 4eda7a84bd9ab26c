package com.zalviren.cover.commons.util;

import com.zalviren.cover.runner.CoverageCollector.CoverageSession;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.function.Consumer;

/**
 * A utility class which allows easily releasing a list of closeable resources.
 */
public final class CompositeReleaser implements Releasable {
  private Deque<Releasable> closers;

  /** Creates a releaser for the given resources. */
  public CompositeReleaser(Releasable... releasables) {
    closers = new ArrayDeque<>(Arrays.asList(releasables));
  }

  /** Registers another resource to be released after creation. */
  public final void register(CoverageSession session) {
    closers.addLast(session);
  }

  /**
   * Releases all resources in reverse order of registration. The first failure is rethrown with
   * any later failures attached as suppressed exceptions.
   */
  @Override
  public final void close() {
    Deque<RuntimeException> failures = new ArrayDeque<>();
    while (!this.closers.isEmpty()) {
      try {
        closers.pollLast().close();
      } catch (RuntimeException problem) {
        failures.addLast(problem);
      }
    }
    if (failures.isEmpty()) {
      return;
    }
    RuntimeException first = failures.pollFirst();
    failures.forEach((Consumer<RuntimeException>) first::addSuppressed);
    throw first;
  }
}
