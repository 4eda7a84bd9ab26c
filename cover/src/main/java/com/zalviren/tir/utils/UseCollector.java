package com.zalviren.tir.utils;

import com.zalviren.tir.steps.model.Step;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;

/** Collects which statements use which values. */
public final class UseCollector {

  private UseCollector() {
  }

  /**
   * Adds to the map, for each value the statements use, the statements that use it; with a value
   * given, only the uses of that value.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void collect(final List<?> statements, @Nullable final Object value, final Map uses) {
    for (final Object statement : statements) {
      for (final Step operand : ((Step) statement).getOperands()) {
        if (operand != null && (value == null || operand == value)) {
          ((Set) uses.computeIfAbsent(operand, key -> new LinkedHashSet<>())).add(statement);
        }
      }
    }
  }
}
