package com.zalviren.testability.filter;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.testability.filter.matcher.ReflectMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * A customizable way of specifying which methods of the java codebase we shouldn't write tests for.
 * Usage: {@code new TestabilityFilter().addExcludes(collectionOfExcludes).buildFilter()}. This will return an instance
 * of {@code Predicate<MethodIdentifier>}.
 */
public final class TestabilityFilter {
  private final List<Predicate<MethodIdentifier>> includes = new ArrayList<>();
  /**
   * Only this list feeds buildFilter. The order of entries does not change the result.
   */
  private final List<Predicate<MethodIdentifier>> excludes = new ArrayList<>();

  /**
   * Add matchers for methods we don't want to target with tests.
   *
   * @param newExcludes The collection of excluded elements
   * @return This filter, with the specified excludes added.
   */
  public final TestabilityFilter addExcludes(@Nullable Collection<ReflectMatcher> newExcludes) {
    // A null or empty collection leaves the filter unchanged, so callers can pass whatever they
    // hold.
    if (newExcludes != null && !newExcludes.isEmpty()) {
      excludes.addAll(newExcludes);
    }
    return this;
  }

  /**
   * Build the actual filter. This method assembles all excludes into one predicate.
   *
   * @return A predicate that will return true if none of the excludes matches the method handle
   */
  public final Predicate<MethodIdentifier> buildFilter() {
    // The lambda reads the live list, so excludes added after buildFilter still apply. With no
    // excludes, every method passes.
    return m -> excludes.stream().noneMatch(e -> e.test(m));
  }

  /**
   * Whether the message marks an element as not valuable to test.
   */
  private static Boolean isNotValuableToTest(
      TestabilityMessage m) {
    return m.category() == TestabilityMessage.Category.NOT_VALUABLE_TO_TEST;
  }
}
