package com.zalviren.tir.mocking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/** Rules that say, class by class, whether a test mocks objects of the class. */
public final class MockRules {

  /** A rule: the classes it speaks of and whether they are mocked. */
  public static final class Rule {
    private final Predicate<? super Class<?>> classes;
    private final boolean mock;

    public Rule(final Predicate<? super Class<?>> classes, final boolean mock) {
      this.classes = classes;
      this.mock = mock;
    }
  }

  private final List<Rule> rules;

  /** The rules, the first that speaks of a class deciding for it. */
  public MockRules(final List<Rule> rules) {
    this.rules = Collections.unmodifiableList(new ArrayList<>(rules));
  }

  /**
   * Whether objects of the class are mocked: as the first rule that speaks of the class says,
   * otherwise as the fallback says.
   */
  public boolean matches(final Class<?> type, final boolean fallback) {
    for (final Rule rule : rules) {
      if (rule.classes.test(type)) {
        return rule.mock;
      }
    }
    return fallback;
  }
}
