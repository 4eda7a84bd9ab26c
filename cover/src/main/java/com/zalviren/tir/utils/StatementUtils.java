package com.zalviren.tir.utils;

import com.zalviren.tir.ir.statement.Statement;
import com.zalviren.tir.steps.model.Step;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;

/** Relations between the statements of a test body. */
public final class StatementUtils {

  private StatementUtils() {
  }

  /** Whether the second statement uses the value of the first, directly or through other steps. */
  public static boolean isDependent(final Statement first, final Statement second) {
    final Set<Step> visited = Collections.newSetFromMap(new IdentityHashMap<>());
    final Deque<Step> pending = new ArrayDeque<>(((Step) second).getOperands());
    while (!pending.isEmpty()) {
      final Step next = pending.pop();
      if (next == first) {
        return true;
      }
      if (next != null && visited.add(next)) {
        pending.addAll(next.getOperands());
      }
    }
    return false;
  }
}
