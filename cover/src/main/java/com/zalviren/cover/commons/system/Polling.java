/*
 * Polls a condition until it holds or the poll limit runs out, returning the last result.
 */
package com.zalviren.cover.commons.system;

import java.util.function.BooleanSupplier;

public final class Polling {
  public static boolean waitUntil(BooleanSupplier condition, long pollInMilliseconds,
      long maxPolls) throws InterruptedException {
    long polls = 0;
    boolean result = condition.getAsBoolean();
    // With maxPolls 3 the condition is checked up to four times, with three sleeps.
    while (!result && polls++ < maxPolls) {
      Thread.sleep(pollInMilliseconds);
      result = condition.getAsBoolean();
    }
    return result;
  }
}
