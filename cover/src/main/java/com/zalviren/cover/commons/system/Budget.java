/*
 * Keeps a lock-free count of remaining units that threads draw from: consume throws
 * BudgetExceededException on overdraw, while consumeUpTo takes only what is left.
 */
package com.zalviren.cover.commons.system;

import java.util.concurrent.atomic.AtomicInteger;

public class Budget {
  private final AtomicInteger remaining;

  public Budget(int initial) {
    remaining = new AtomicInteger(initial);
  }

  public final void consumeOne() {
    consume(1);
  }

  public final void consume(int cost) {
    // With 3 left, consume(5) stores -2 and throws; once the count is at or below zero, each later
    // call stores -1 and throws.
    if (remaining.updateAndGet(current -> current <= 0 ? -1 : current - cost) < 0) {
      throw new BudgetExceededException();
    }
  }

  public final int consumeUpTo(int units) {
    int current;
    int maxUnits;
    do {
      current = remaining.get();
      maxUnits = Integer.min(units, current);
      if (maxUnits < 0) {
        return 0;
      }
    } while (!remaining.compareAndSet(current, current - maxUnits));
    return maxUnits;
  }

  public final int getRemaining() {
    return remaining.get();
  }

  @Override
  public String toString() {
    return "{" + "budget left: " + remaining + '}';
  }
}
