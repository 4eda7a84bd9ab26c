package com.zalviren.cover.commons.system;

import java.util.function.BooleanSupplier;

/** Polls a condition until it holds or the number of polls is exhausted. */
public class Wait {

  public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
    return waitFor(condition, 10, 1500); // 10 ms, 1500 polls = 15 seconds
  }

  public static boolean waitFor(BooleanSupplier condition, long intervalMilliseconds, long iterations)
      throws InterruptedException {
    long count = 0;
    boolean conditionValue = condition.getAsBoolean();
    // The condition is checked up to iterations + 1 times with at most iterations sleeps. With
    // iterations 0 it is checked once and never sleeps.
    while (!conditionValue && count++ < iterations) {
      Thread.sleep(intervalMilliseconds);
      conditionValue = condition.getAsBoolean();
    }

    return conditionValue;
  }
}
