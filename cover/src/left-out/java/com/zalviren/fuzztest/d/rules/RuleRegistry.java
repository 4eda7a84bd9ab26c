package com.zalviren.fuzztest.d.rules;

import com.zalviren.cover.util.collections.Entry;
import com.zalviren.cover.util.matching.PatternMatcher;
import com.zalviren.fuzztest.heuristics.Rule;
import com.zalviren.signatures.Signature;
import com.zalviren.tir.Scenario;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Basic registry for rules. Provides an `addRule` method
 * and a `matchRules` method.
 */
public class RuleRegistry implements RuleLookup {
  private RuleProvider context;
  protected RuleRegistry(RuleProvider context) {
    this.rules = new ArrayList<>();
    this.context = context;
  }

  /**
   * Pattern and supplier pairs. A supplier runs once for each match, so every Rule gets its own
   * fresh steps.
   */
  protected List<Entry<PatternMatcher, Supplier<Scenario>>> rules;

  /**
   * Get the rules that apply to a given class or argument signature.
   *
   * @param signature  The signature of the class that needs rule locating.
   * @param argName    The name of the target argument.
   * @return           A list of candidate scenarios for that argument.
   */
  @Override
  public final List<Rule> matchRules(Signature signature, String argName) {
    // Every entry is checked in insertion order and all matches are returned, not just the first.
    // The result is an empty list when nothing matches.
    return rules.stream()
      .filter(e -> e.key.matches(signature, argName))
      .map(e -> new Rule(e.value.get(), context.index, context))
      .collect(Collectors.toList());
  }

  /**
   * Add a simple rule of the form (target, literal).
   *
   * @param targetPattern   The argument name pattern to insert the literal for.
   * @param returnedType    The type returned by the named argument.
   * @param literal         The literal to insert.
   */
  protected final void addRule(
      String targetPattern,
      Class<?> returnedType,
      Object literal) {
    // The literal is built lazily, from the captured value, each time the rule matches.
    Supplier<Scenario> factory =
        () -> Scenario.of(context.builder.literal(returnedType, literal));
    rules.add(new Entry<>(new PatternMatcher(targetPattern), factory));
  }
}
