/*
 * Registers one rule that answers any class:member:name target with a java.util.Date built inside
 * the generated test from literal year, month and day. The date comes from chaining LocalDate.of,
 * atStartOfDay, atZone with the system default zone, toInstant and Date.from, and each step's
 * result feeds the next through the scenario's map and flatMap calls. Instances are shared through
 * a lazily created singleton.
 */
package com.zalviren.fuzztest.d.rules;

import com.zalviren.cover.util.collections.Entry;
import com.zalviren.cover.util.matching.PatternMatcher;
import com.zalviren.tir.ClassBuilder;
import com.zalviren.tir.Scenario;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.types.TypeInfo;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.util.Date;
import java.util.function.Supplier;

/**
 * Rules for automatically passing date objects to date-like inputs.
 */
public final class DateRules extends RuleRegistry {

  /** Singleton instance. */
  private static DateRules instance;

  /**
   * Get the DateRules instance.
   * @param context The ruleProvider to use.
   * @return The instance.
   */
  public static DateRules getInstance(RuleProvider context) {
    // Only the first call builds the instance; later calls return it and ignore their context
    // argument.
    if (DateRules.instance == null) {
      DateRules.instance = new DateRules(context);
    }
    return DateRules.instance;
  }

  private DateRules(RuleProvider context) {
    super(context);
    ClassBuilder b = context.builder;

    final MethodRef of;
    final MethodRef atZone;
    final MethodRef atStartOfDay;
    final MethodRef systemDefault;
    final MethodRef toInstant;
    final MethodRef fromDate;
    // Each lookup is reflective, and a missing method becomes a RuntimeException, so neither the
    // constructor nor getInstance returns normally.
    try {
      of = MethodRef.of(
          LocalDate.class.getMethod("of", int.class, int.class, int.class));
      atStartOfDay = MethodRef.of(
          LocalDate.class.getMethod("atStartOfDay"));
      atZone = MethodRef.of(
          LocalDateTime.class.getMethod("atZone", ZoneId.class));
      systemDefault = MethodRef.of(
          ZoneId.class.getMethod("systemDefault"));
      // toInstant is declared on ChronoZonedDateTime, not on ZonedDateTime, so it is looked up
      // there while the owner is given as ZonedDateTime, the type of the value it is invoked on.
      toInstant = MethodRef.of(
          TypeInfo.of(ZonedDateTime.class),
          ChronoZonedDateTime.class.getMethod("toInstant"));
      fromDate = MethodRef.of(
          Date.class.getMethod("from", Instant.class));
    // CHECKSTYLE.OFF: IllegalCatch - We cannot run without the method.
    } catch (NoSuchMethodException ex) {
      // CHECKSTYLE.ON: IllegalCatch
      throw new RuntimeException(
          "Cannot make rule for date because of unavailable method",
          ex);
    }

    // The supplier runs again for every match, so each use of the rule gets fresh steps rather
    // than shared ones.
    Supplier<Scenario> getDate = () -> Scenario.of(b.literal(1970))
    .flatMap(
        yearVar -> Scenario.of(b.literal(1))
        .flatMap(
            monthVar -> Scenario.of(b.literal(1))
            .flatMap(
                dateVar -> Scenario.of(
                    b.invokeStatic(of, yearVar, monthVar, dateVar)))))
    .map(
        localDate -> b.invoke(atStartOfDay, localDate))
    .flatMap(
        localDateTime -> {
          // The zone is read when the test runs, so the instant depends on that machine: in a zone
          // at UTC+1, midnight on 1970-01-01 is 1969-12-31T23:00Z.
          return Scenario.of(b.invokeStatic(systemDefault))
          .map(
            zoneId -> b.invoke(atZone, localDateTime, zoneId));
        })
    .map(
        zdt -> b.invoke(toInstant, zdt))
    .map(
        instant -> b.invokeStatic(fromDate, instant));

    // Rule for any target of the form class:member:name.
    rules.add(
        Entry.of(
            new PatternMatcher("^[^:]*:[^:]*:.*$"),
            getDate
        ));
  }
}
