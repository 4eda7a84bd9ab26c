/*
 * Rule lookup that never matches, kept as one eagerly created instance.
 */
package com.zalviren.fuzztest.d.rules;

import com.zalviren.fuzztest.heuristics.Rule;
import com.zalviren.signatures.Signature;

import java.util.ArrayList;
import java.util.List;

/**
 * A lookup that returns no rule. Singleton.
 */
public final class EmptyRuleLookup implements RuleLookup {
  private static final EmptyRuleLookup instance;

  static {
    instance = new EmptyRuleLookup();
  }

  /** @return The instance. */
  public static EmptyRuleLookup getInstance() {
    return EmptyRuleLookup.instance;
  }

  @Override
  public final List<Rule> matchRules(Signature invocation, String name) {
    // A new list on each call, so a caller that adds to its result affects no other caller.
    return new ArrayList<>();
  }
}
