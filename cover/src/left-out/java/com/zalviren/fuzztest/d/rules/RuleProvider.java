package com.zalviren.fuzztest.d.rules;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.fuzztest.heuristics.CallContext;
import com.zalviren.fuzztest.heuristics.Rule;
import com.zalviren.fuzztest.heuristics.RuleSource;
import com.zalviren.signatures.Signature;
import com.zalviren.tir.ClassBuilder;
import com.zalviren.tir.types.TypeInfo;

import java.util.List;

import org.slf4j.Logger;

/**
 * Marries a rule set with the ability to check if a rule applies to a type.
 */
public class RuleProvider implements RuleSource {
  private final Logger log = LoggerFactory.getLogger(RuleProvider.class);
  final ClassBuilder builder;
  final int index;
  private final RuleSet ruleSet;

  /**
   * Initialise a ruleset with the registries.
   */
  public RuleProvider(ClassBuilder builder, int scenarioIndex) {
    this.builder = builder;
    this.index = scenarioIndex;
    // builder and index are assigned before this provider is handed to RuleSet, so both are
    // already set when RuleSet receives it.
    this.ruleSet = new RuleSet(this);
  }

  /**
   * Find rules which could be applied to the return value of this
   * invocation.
   *
   * @param typeInfo The type to find rules for.
   * @param context  The context of the call.
   * @return         The matching rules.
   */
  @Override
  public final List<Rule> rulesFor(TypeInfo typeInfo, CallContext context) {
    // We seek the invocation and name in the context.
    Signature invocation = context.getSignature();
    String name = context.getMethodName();

    // Details of the lookup; not used further.
    Object[] lookupDetails = {
        typeInfo.getSimpleName(),
        invocation != null ? invocation.getClassName() : "<unknown>",
        name != null ? name : "<unknown>"
    };

    // invocation and name may be null and are passed through unchanged, so the matchers decide how
    // nulls are handled.
    return ruleSet.forType(typeInfo).matchRules(invocation, name);
  }
}
