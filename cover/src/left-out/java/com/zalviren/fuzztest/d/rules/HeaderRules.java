/*
 * Registers a rule for targets whose last colon-separated part contains Headers or headers,
 * answering with a HashMap<String,String> built inside the generated test. The steps construct the
 * map, add literal steps for each key and value, then call put for each pair, and the map step is
 * the scenario's value. Instances are shared through a lazily created singleton.
 */
package com.zalviren.fuzztest.d.rules;

import com.zalviren.cover.util.Pairs;
import com.zalviren.cover.util.collections.Entry;
import com.zalviren.cover.util.matching.PatternMatcher;
import com.zalviren.tir.ClassBuilder;
import com.zalviren.tir.Scenario;
import com.zalviren.tir.steps.statements.ActStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Rules to provide default/sensible value for args typically named ...Headers.
 */
public final class HeaderRules extends RuleRegistry {

  /** Singleton instance. */
  private static HeaderRules instance;

  /**
   * Get the HeaderRules instance.
   * @param context The RuleProvider to use
   * @return The instance.
   */
  public static HeaderRules getInstance(RuleProvider context) {
    // Only the first call builds the instance; later calls ignore their context.
    if (HeaderRules.instance == null) {
      HeaderRules.instance = new HeaderRules(context);
    }
    return HeaderRules.instance;
  }

  private HeaderRules(RuleProvider context) {
    super(context);

    // Built once here and read by every run of the supplier, which copies its one entry into each
    // new scenario.
    HashMap<String,String> headers = new HashMap<>();
    headers.put("Delivered-To", "alice.liddell@example.org");

    rules.add(
      new Entry<>(
        new PatternMatcher("^[^:]*:[^:]*:.*[Hh]eaders.*$"),
        (Supplier<Scenario>) () -> {
          ClassBuilder b = context.builder;

          List<Step> steps = new ArrayList<>();
          List<TypeInfo> typeArgs = Arrays.asList(
              TypeInfo.of(String.class),
              TypeInfo.of(String.class));
          ActStep headerMap = b.construct(
              HashMap.class.getName(),
              typeArgs,
              "()V",
              null);
          steps.add(headerMap);

          // Add the literals to the new dictionary
          List<Step> headerKeys = headers.keySet().stream().map(
              k -> b.literal(k))
            .collect(Collectors.toList());
          steps.addAll(headerKeys);
          // keySet and values are read from the same unchanged HashMap, so they iterate in the
          // same order and the zip below pairs each key with its own value.
          List<Step> headerValues = headers.values().stream().map(
              v -> b.literal(v))
            .collect(Collectors.toList());
          steps.addAll(headerValues);

          // Add the values to the dictionary
          Pairs.zip(headerKeys, headerValues).stream()
            .map(
                kv -> b.invoke(
                  HashMap.class.getName(),
                  typeArgs,
                  "put",
                  "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
                  null,
                  headerMap,
                  kv.key,
                  kv.value))
            .forEach(steps::add);

          // The value is the map itself, not any put result.
          return new Scenario(steps, headerMap);
        }
      )
    );
  }
}
