/*
 * Registers four rules that answer address-like targets with a String array holding one sample
 * address, chosen by the last colon-separated part of the target. buildRule turns the addresses
 * into literal steps plus an array step over them. Instances are shared through a lazily created
 * singleton.
 */
package com.zalviren.fuzztest.d.rules;

import com.zalviren.cover.util.collections.Entry;
import com.zalviren.cover.util.matching.PatternMatcher;
import com.zalviren.tir.ClassBuilder;
import com.zalviren.tir.Scenario;
import com.zalviren.tir.steps.Literal;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.steps.array.ArrayLiteral;
import com.zalviren.tir.types.TypeInfo;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Rules for automatically passing e-mail address arrays to address-like inputs.
 */
public final class EmailRules extends RuleRegistry {

  /** Singleton instance. */
  private static EmailRules instance;

  /**
   * Get the EmailRules instance.
   * @param context The ruleProvider to use
   * @return The instance.
   */
  public static EmailRules getInstance(RuleProvider context) {
    // Only the first call builds the instance; later calls ignore their context.
    if (EmailRules.instance == null) {
      EmailRules.instance = new EmailRules(context);
    }
    return EmailRules.instance;
  }

  private EmailRules(RuleProvider context) {
    super(context);

    // Rules for particular matches
    rules.add(Entry.of(
      new PatternMatcher("^[^:]*:[^:]*:[Ff]rom$"),
      (Supplier<Scenario>) () -> buildRule(
          new String[]{"jane.doe@example.org"},
          context.builder)));
    // To and Cc accept any letter case, while From needs a lowercase rom; the Bcc pattern matches
    // the word anywhere, so a target ending in mailBcc matches it but not the Cc rule, which must
    // be the whole part.
    rules.add(Entry.of(
      new PatternMatcher("^[^:]*:[^:]*:[Tt][Oo]$"),
      (Supplier<Scenario>) () -> buildRule(
          new String[]{"alice.liddell@example.org"},
          context.builder)));
    rules.add(Entry.of(
      new PatternMatcher("^[^:]*:[^:]*:[Cc][Cc]$"),
      (Supplier<Scenario>) () -> buildRule(
          new String[]{"ada.lovelace@example.org"},
          context.builder)));
    rules.add(Entry.of(
      new PatternMatcher("^[^:]*:[^:]*:.*[Bb][Cc][Cc].*$"),
      (Supplier<Scenario>) () -> buildRule(
          new String[]{"mary.somerville@example.org"},
          context.builder)));
  }

  /**
   * The literals come before the array that uses them, and the array is the scenario's value; an
   * empty input gives just an empty array step.
   */
  private static Scenario buildRule(
      String[] mails,
      ClassBuilder b) {

    // Literals for mail addresses
    List<Literal> addresses = Arrays.stream(mails)
      .map(m -> b.literal(m))
      .collect(Collectors.toList());

    // Array for multi-arg
    ArrayLiteral arr = b.newArray(TypeInfo.of(String.class), addresses);
    Stream<Step> aS = Stream.concat(
        addresses.stream(),
        Stream.of(arr));

    // The literals and the array make up the scenario.
    return new Scenario(aS.collect(Collectors.toList()), arr);
  }
}
