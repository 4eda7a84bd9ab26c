/*
 * Holds the outcome of each fact for one inference run, keyed by the Fact instance. The map keeps
 * insertion order, so iteration follows the order in which facts were set. Fact reads and writes
 * entries through the package-private get and put, and rules query them through the has methods
 * and their aliases.
 */
package com.zalviren.cover.commons.rules;

import com.zalviren.cover.commons.adt.Result;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class Facts implements Iterable<Fact<?>>, Cloneable {

  /**
   * Fact does not override equals or hashCode, so keys match by identity: two Fact objects with
   * the same name are separate entries.
   */
  private final Map<Fact<?>, Result<?, Throwable>> facts = new LinkedHashMap<>();

  Result<?, Throwable> get(Fact<?> key) {
    return facts.get(key);
  }

  void put(Fact<?> key, Result<?, Throwable> factValue) {
    // Each fact may be set once; with assertions disabled, a second put replaces the earlier
    // Result.
    assert !facts.containsKey(key) : "Attempt to set fact " + key + " multiple times";
    facts.put(key, factValue);
  }

  boolean hasFact(Fact<?> fact) {
    return facts.containsKey(fact);
  }

  /**
   * Every listed fact must be set with a value; with no arguments, allMatch returns true.
   */
  public boolean hasValue(Fact<?>... keys) {
    return Stream.of(keys)
        .allMatch(
            fact -> {
              Result<?, Throwable> value = facts.get(fact);
              return value != null && value.optionalValue().isPresent();
            });
  }

  /**
   * With no arguments, anyMatch returns false.
   */
  public boolean hasValueOfAny(Fact<?>... keys) {
    return Stream.of(keys)
        .anyMatch(
            fact -> {
              Result<?, Throwable> value = facts.get(fact);
              return value != null && value.optionalValue().isPresent();
            });
  }

  /**
   * Every listed fact must be set with an error; an unset fact fails this check, just as a fact
   * with a value does.
   */
  public boolean hasError(Fact<?>... keys) {
    return Stream.of(keys)
        .allMatch(
            fact -> {
              Result<?, Throwable> value = facts.get(fact);
              return value != null && value.optionalRight().isPresent();
            });
  }

  // The names under which the environment checks ask about facts.

  public boolean has(Fact<?>... keys) {
    return hasValue(keys);
  }

  public boolean hasValues(Fact<?>... keys) {
    return hasValue(keys);
  }

  public boolean isSatisfied(Fact<?>... keys) {
    return hasValue(keys);
  }

  public boolean isAvailable(Fact<?>... keys) {
    return hasValue(keys);
  }

  public boolean isAnyAvailable(Fact<?>... keys) {
    return hasValueOfAny(keys);
  }

  public boolean hasErrors(Fact<?>... keys) {
    return hasError(keys);
  }

  public boolean isFailed(Fact<?>... keys) {
    return hasError(keys);
  }

  public boolean hasFailure(Fact<?>... keys) {
    return hasError(keys);
  }

  /** True when every fact holds the value true. */
  public boolean allTrue(Fact<?>... keys) {
    return Stream.of(keys).allMatch(fact -> fact.isTrue(this));
  }

  @Override
  public Iterator<Fact<?>> iterator() {
    return facts.keySet().iterator();
  }

  /**
   * Copies the map only. The Result entries are shared, but facts set later on the clone do
   * not reach the original.
   */
  @Override
  public Facts clone() {
    Facts clone = new Facts();
    clone.facts.putAll(facts);
    return clone;
  }
}
