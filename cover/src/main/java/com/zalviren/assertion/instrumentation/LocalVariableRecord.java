package com.zalviren.assertion.instrumentation;

import java.util.HashMap;
import java.util.Map;

/** The values of a method's local variables at the instrumented line, by variable slot. */
public final class LocalVariableRecord {
  private final Map<Integer, Object> records = new HashMap<>();

  void put(int index, Object value) {
    records.put(index, value);
  }

  public Map<Integer, Object> getRecords() {
    return records;
  }
}
