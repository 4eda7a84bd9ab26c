package com.zalviren.assertion;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Class that holds the result of a suggestion run.
 *
 * <p>This is composed of a set of assertion strings formatted in the Java language as well as a set
 * of errors that were reported while analysing the relevant method.
 */
public final class SuggestionResult {
  private List<String> assertions;
  private List<String> errors;

  /**
   * Starts with mutable lists so that errors can be appended through getErrors() or addErrors.
   */
  public SuggestionResult() {
    this(new ArrayList<>(), new ArrayList<>());
  }

  /**
   * Lists are stored as given and must allow add for addFailures and addErrors.
   */
  public SuggestionResult(List<String> assertions, List<String> errors) {
    this.assertions = assertions;
    this.errors = errors;
  }

  public final List<String> getAssertions() {
    return assertions;
  }

  public final void filterAssertions(Predicate<String> p) {
    // Replaces the list, so a list obtained earlier from getAssertions no longer tracks this
    // result.
    assertions = assertions.stream().filter(p).collect(Collectors.toList());
  }

  public final List<String> getErrors() {
    return errors;
  }

  public final SuggestionResult addFailures(List<Throwable> failures) {
    // Keeps only each Throwable's toString, without its stack trace.
    failures.forEach(t -> this.errors.add(t.toString()));
    return this;
  }

  public final SuggestionResult addErrors(List<String> errors) {
    this.errors.addAll(errors);
    return this;
  }
}
