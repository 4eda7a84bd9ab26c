package com.zalviren.fuzztest.d.rules;

import com.zalviren.fuzztest.heuristics.Rule;
import com.zalviren.signatures.Signature;

import java.util.List;

/**
 * A main entry point to a library of rules. Given a target, it is able to
 * provide a set of rules to apply.
 */
public interface RuleLookup {
  /**
   * Obtain a list of rules that could be applied to the given target method.
   *
   * @param invocation The invocation for which to find rules.
   * @param name       The name of the target argument, field, or method return.
   * @return           A list of matching rules.
   */
  List<Rule> matchRules(Signature invocation, String name);
}
