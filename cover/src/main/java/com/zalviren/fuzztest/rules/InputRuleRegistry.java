/*
 * Gathers the rules from three loaders into one ordered list and answers, for a requested type,
 * which of those rules support it. Answers for the seventeen scalar types below are computed once
 * in the constructor. Answers for any other type are computed on first request and kept in a small
 * insertion-ordered cache. Each answer keeps the combined list's order: methodRules first, then
 * fieldRules, then constructorRules, each in its loader's own order.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.TirType;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Registry for input rules.
 */
public class InputRuleRegistry extends RuleContext {
  /**
   * Boxed and primitive scalars plus String, seventeen classes in all, whose rule lists are
   * precomputed so that lookups for them never touch the cache.
   */
  private static final List<TypeFactory> SIMPLE_TYPES = Stream
      .of(boolean.class, Boolean.class, byte.class, Byte.class,
          char.class, Character.class, float.class, Float.class,
          double.class, Double.class, int.class, Integer.class,
          long.class, Long.class, short.class, Short.class, String.class)
      .map(TypeFactory::of)
      .collect(Collectors.toList());
  private final List<? extends Rule> rules;
  private final Map<TypeFactory, List<Rule>> rulesByType;

  private final Map<TypeFactory, List<Rule>> cache =
    new LinkedHashMap<TypeFactory, List<Rule>>() {
    @Override
    @SuppressWarnings("rawtypes")
    protected final boolean removeEldestEntry(Map.Entry eldest) {
      // Runs after each insertion: when the map reaches 100 entries the oldest-inserted one is
      // dropped, so at most 99 stay cached.
      return size() == 100; // bounds the cache size
    }
  };
  private final YamlRulesLoader methodRules;
  private final InternalRulesLoader fieldRules;
  private final RuleCollector constructorRules;

  public InputRuleRegistry(
    Path jar,
    ClassLoaderTypes classLoaderProvider
  ) {
    super(jar, classLoaderProvider);
    this.fieldRules =
      new InternalRulesLoader(jar, classLoaderProvider);
    this.methodRules = new YamlRulesLoader(jar, classLoaderProvider);
    this.constructorRules =
      new RuleCollector(jar, classLoaderProvider);
    // The concatenation order here is the order every findRules result keeps, since filtering a
    // stream preserves encounter order.
    this.rules =
      Stream.<List<? extends Rule>>of(
          methodRules.getRules(),
          fieldRules.getRules(),
          constructorRules.getRules()
        )
        .flatMap(Collection::stream)
        .collect(Collectors.toList());
    this.rulesByType =
      SIMPLE_TYPES
        .stream()
        .collect(StreamCollectors.toMap(
          Function.identity(),
          this::findRules
        ));
  }

  /**
   * Get candidates rules for specified type.
   *
   * @param type that should be generated
   * @return candidate list of rules
   */
  public final List<? extends Rule> getRules(TirType type) {
    List<Rule> result;
    if ((result = rulesByType.get(type)) != null) {
      return result;
    }
    // Precomputed types return first. Any other type must be a TypeFactory, since the cast fails
    // otherwise; its list is computed once and then served from the cache until evicted.
    return cache.computeIfAbsent((TypeFactory) type, this::findRules);
  }

  /**
   * Find rules for specified type.
   *
   * @param type that should be generated
   * @return candidate list of rules
   */
  private List<Rule> findRules(TypeFactory type) {
    // Linear scan over every loaded rule. An empty list means no rule supports the type, and that
    // empty list is cached like any other.
    return rules
      .stream()
      .filter(m -> m.supportsType(type))
      .collect(Collectors.toList());
  }

  /**
   * Returns the failure reported by the method rules loader.
   * @return the failure or <i>null</i>
   */
  public final BaseException getFailure() {
    // Only the methodRules loader is consulted; failures from the other two loaders are not
    // reported here.
    return methodRules.getErrors();
  }
}
