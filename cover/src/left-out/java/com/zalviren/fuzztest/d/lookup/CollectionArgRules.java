package com.zalviren.fuzztest.d.lookup;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.fuzztest.heuristics.CallContext;
import com.zalviren.fuzztest.heuristics.Rule;
import com.zalviren.fuzztest.heuristics.RuleSource;
import com.zalviren.fuzztest.calls.Invocations;
import com.zalviren.indexer.Dictionary;
import com.zalviren.indexer.Registry;
import com.zalviren.signatures.Signature;
import com.zalviren.tir.types.TypeInfo;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * If a dictionary registered for the invoked class can produce values for an
 * argument that is a collection, provide a rule that passes in those values.
 */
public class CollectionArgRules implements RuleSource {
  private Logger log = LoggerFactory.getLogger(CollectionArgRules.class);
  /**
   * The priority of the created rules.
   */
  private final int priority;
  private final Registry registry;

  /** Limit on the size of the collection. */
  private final int maxCount;

  /**
   * Create a new instance with injected dependencies.
   * 
   * @param registry
   *          Collection dict to pick collection args from.
   * @param priority
   *          The rule priority to create rules with.
   * @param maxCount
   *          Limit for the size of the collection.
   */
  public CollectionArgRules(Registry registry, int priority, int maxCount) {
    this.priority = priority;
    this.registry = Objects.requireNonNull(registry);
    this.maxCount = maxCount;
  }

  /**
   * Returns an empty list, never null, when the context is not an invocation, no dictionary is
   * registered for the invoked class, the dictionary rejects the type, or any step throws.
   */
  @Override
  public final List<Rule> rulesFor(TypeInfo type, CallContext context) {
    // If there is no API signature then the context is not an invocation
    if (context.getSignature() == null) {
      return Collections.emptyList();
    }
    Signature apiSignature = context.getSignature();
    try {
      // Look up the dictionary registered for the invoked class
      Dictionary dict = registry.find(apiSignature.className);
      if (dict == null || !dict.accepts(type.getType())) {
        return Collections.emptyList();
      }
      // The element class comes from the static Dictionary.forType lookup on the argument type,
      // not from the dictionary registered for the class.
      Class<?> elementClass = Dictionary.forType(type.getType()).elementType;
      // At most maxCount values are passed on. A maxCount of 0 gives an empty array, and a
      // negative one makes Stream.limit throw, which the catch turns into an empty list.
      return Invocations.invocationsFromArray(
          TypeInfo.of(elementClass),
          dict.valuesFor(type.getType()).stream().limit(maxCount).toArray(),
          priority,
          this);
    // CHECKSTYLE.OFF: IllegalCatch - resilience to user library calls.
    } catch (Exception ex) {
      // CHECKSTYLE.ON: IllegalCatch
      return Collections.emptyList();
    }
  }
}
