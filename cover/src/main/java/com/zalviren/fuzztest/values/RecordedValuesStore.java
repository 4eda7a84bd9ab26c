/*
 * Keeps at most one record of observed runtime values per test case, in a LinkedHashMap, so
 * allValues returns records in the order their keys were first stored. store rejects a null record
 * and any record whose string, pattern, int, float and double lists and failed null checks are all
 * null or empty and whose null-test flag is false.
 */
package com.zalviren.fuzztest.values;

import com.zalviren.cover.agent.readwrite.Runtime;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.tir.TestCase;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Stores recorded values per test case.
 */
public class RecordedValuesStore {

  static {
    LoggerFactory.getLogger(RecordedValuesStore.class);
  }

  // Note map is insertion order.
  private Map<TestCase, Runtime.RecordedValues> valuesByKey = new LinkedHashMap<>();

  public final Runtime.RecordedValues valuesFor(
      TestCase testCase) {
    // Returns null both when nothing was stored for this test case and when every record offered
    // for it was rejected.
    return valuesByKey.get(testCase);
  }

  /** Every stored record, in insertion order. */
  public final java.util.Collection<Runtime.RecordedValues> allValues() {
    // The values view is backed by the map, so later store calls show up in it.
    return valuesByKey.values();
  }

  public final void store(TestCase sourceKey,  @Nullable Runtime.RecordedValues values) {
    // Drop all states with nothing interesting.
    if (values == null || (
            (values.stringValues == null || values.stringValues.isEmpty())
            && (values.patternValues == null || values.patternValues.isEmpty())
            && (values.intValues == null || values.intValues.isEmpty())
            && (values.floatValues == null || values.floatValues.isEmpty())
            && (values.doubleValues == null || values.doubleValues.isEmpty())
            && !values.nullTestFound
            && (values.failedNullChecks == null || values.failedNullChecks.isEmpty())
    )) {
      // A rejected record leaves any earlier record for the same key in place.
      return;
    }
    // A later record for the same key replaces the earlier one, but the key keeps its original
    // insertion position.
    valuesByKey.put(sourceKey, values);
  }
}
