/*
 * Chains rules in the order they were added. checkMethod returns the first child verdict that is
 * not MAYBE, and checkClass the first summary that is not UNKNOWN, so earlier rules take priority.
 * With no rules, or when every child is undecided, the composite answers MAYBE or UNKNOWN itself.
 */
package com.zalviren.cover.ris.transform.rules;

import com.zalviren.cover.ris.runtime.util.ObjectList;

/**
 * A rule that combines multiple rules, returning the first non-maybe verdict from any of its children.
 */
public final class CompositeRule implements Rule {
  private final ObjectList<Rule> rules;

  public CompositeRule() {
    rules = new ObjectList<>();
  }

  public final void addRule(final Rule rule) {
    rules.add(rule);
  }

  @Override
  public final Result checkMethod(final String className, final String methodName, final String descriptor) {
    // For example, an ExclusionRule added before an AllowRule makes NO win for a method both
    // match.
    for (final Rule rule : rules) {
      final Result result = rule.checkMethod(className, methodName, descriptor);
      if (result.verdict != Result.Verdict.MAYBE) {
        return result;
      }
    }
    return new Result(Result.Verdict.MAYBE, null);
  }

  @Override
  public final Summary checkClass(final String className) {
    for (final Rule rule : rules) {
      final Summary summary = rule.checkClass(className);
      if (summary.coverage != Summary.Coverage.UNKNOWN) {
        return summary;
      }
    }
    return new Summary(Summary.Coverage.UNKNOWN, null);
  }
}
