package com.zalviren.tir.decision;

import com.zalviren.tir.graph.CallGraph;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Which exceptions of the code under test are expected, and the names of the types worth adding
 * to a test that failed with one.
 */
public class ExceptionMatcher extends CallGraph {

  /** Expects the exceptions the sandbox's policy raises, and suggests no types. */
  public static final ExceptionMatcher DEFAULT =
      new ExceptionMatcher(Collections.singleton("com.zalviren.cover.sandboxing.ForbiddenByPolicyException"),
          cause -> Collections.emptyList());

  private final Set<String> expected;
  private final Function<Throwable, List<String>> suggestions;

  /**
   * @param expected the names of the exception classes that are expected
   * @param suggestions the names of the types to add to a test that failed with an exception
   */
  public ExceptionMatcher(final Set<String> expected,
      final Function<Throwable, List<String>> suggestions) {
    this.expected = expected;
    this.suggestions = suggestions;
  }

  @Override
  public boolean isExpected(final Throwable exception) {
    return expected.contains(exception.getClass().getName());
  }

  /** The names of the types to add to a test that failed with the exception. */
  public List<String> stringsFor(final Throwable cause) {
    return suggestions.apply(cause);
  }
}
