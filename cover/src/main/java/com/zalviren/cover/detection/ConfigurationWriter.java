/*
 * Carries user settings into the fact context without reading or changing them. The constructor
 * takes each setting as a positional argument and keeps it in a final field, and execute writes
 * every field under its own fact key. No value is validated, defaulted or converted on the way, so
 * a later detector that reads one of these facts sees exactly what was passed to the constructor.
 * Since the fields never change after construction, every call to execute writes the same set of
 * values.
 */
package com.zalviren.cover.detection;

import static com.zalviren.cover.commons.configuration.CommonsFacts.*;
import static com.zalviren.cover.config.ConfigurationKeys.*;

import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.system.Timeouts;

import java.util.List;

/**
 * Copies configuration into the fact context to be picked up further down the line.
 */
public final class ConfigurationWriter extends DetectorBase {

  /**
   * execute hands this same list object to the fact, so a change the caller makes to the list
   * before execute runs is what gets written.
   */
  private final List<String> allowedJniPrefixes;
  private final boolean sandboxingEnabled;
  private final boolean coverAllEnums;
  /**
   * No range check is made anywhere in this class, so zero or a negative count reaches
   * SPECIFIED_FUZZING_ITERATIONS unchanged.
   */
  private final int fuzzingIterations;
  private final boolean keepNonCompilingTests;
  private final boolean keepNonDeterministicTests;
  private final boolean keepPartialTests;
  private final boolean keepTestsWithoutAssertions;
  private final boolean keepTestsWithViolations;
  private final boolean keepThrowingTests;
  private final boolean skeletonTestsAsFallback;
  private final boolean skeletonTestsOnly;
  private final List<String> activeSpringProfiles;
  private final List<String> springConfigurationClasses;
  private final boolean springIntegrationTests;
  private final List<String> excludedPaths;
  private final List<String> includedPaths;
  private final List<String> excludedClassNames;
  private final boolean generateSkeletonsOnly;
  /**
   * Not checked for null here; whatever Timeouts object the caller supplies is what execute
   * writes.
   */
  private final Timeouts perMethodTimeouts;
  private final boolean inlineActIntoAssert;
  private final boolean inlineArrangeIntoActAssert;
  private final boolean inlineChainedMemberAccesses;
  private final boolean inlineConstructors;
  private final boolean inlineImmediateValues;
  private final boolean joinSimpleTests;
  private final boolean showSectionComments;
  private final boolean stopOnFirstSuccess;
  /**
   * Like the other list fields, this is the caller's own list, kept without a copy.
   */
  private final List<String> warningsToSuppress;
  /**
   * Its constructor parameter is the only one not declared final, which makes no difference to the
   * value stored.
   */
  private final boolean springTestsEnabled;

  /**
   * Arguments are positional and many share a type, so swapping two booleans still compiles.
   * perMethodTimeouts comes after keepThrowingTests here, but its field is declared later.
   */
  public ConfigurationWriter(
    final List<String> allowedJniPrefixes,
    final boolean sandboxingEnabled,
    final boolean coverAllEnums,
    final int fuzzingIterations,
    final boolean keepNonCompilingTests,
    final boolean keepNonDeterministicTests,
    final boolean keepPartialTests,
    final boolean keepTestsWithoutAssertions,
    final boolean keepTestsWithViolations,
    final boolean keepThrowingTests,
    final Timeouts perMethodTimeouts,
    final boolean skeletonTestsAsFallback,
    final boolean skeletonTestsOnly,
    final List<String> activeSpringProfiles,
    final List<String> springConfigurationClasses,
    final boolean springIntegrationTests,
    final List<String> excludedPaths,
    final List<String> includedPaths,
    final List<String> excludedClassNames,
    final boolean generateSkeletonsOnly,
    final List<String> warningsToSuppress,
    final boolean inlineActIntoAssert,
    final boolean inlineArrangeIntoActAssert,
    final boolean inlineChainedMemberAccesses,
    final boolean inlineConstructors,
    final boolean inlineImmediateValues,
    final boolean joinSimpleTests,
    final boolean showSectionComments, final boolean stopOnFirstSuccess, boolean springTestsEnabled) {
    // Every fact listed here is set in execute. Adding a setting means adding it to this list, to
    // the fields and to execute together.
    super(builder()
      .provides(SPECIFIED_ALLOWED_JNI_PREFIXES,
        SPECIFIED_SANDBOXING_ENABLED,
        SPECIFIED_COVER_ALL_ENUMS,
        SPECIFIED_FUZZING_ITERATIONS,
        SPECIFIED_KEEP_NON_COMPILING_TESTS,
        SPECIFIED_KEEP_NONDETERMINISTIC_TESTS,
        SPECIFIED_KEEP_PARTIAL_TESTS,
        SPECIFIED_KEEP_TESTS_WITHOUT_ASSERTIONS,
        SPECIFIED_KEEP_TESTS_WITH_VIOLATIONS,
        SPECIFIED_KEEP_THROWING_TESTS,
        SPECIFIED_PER_METHOD_TIMEOUTS,
        SPECIFIED_SKELETON_TESTS_AS_FALLBACK,
        SPECIFIED_SKELETON_TESTS_ONLY,
        SPECIFIED_ACTIVE_SPRING_PROFILES,
        SPECIFIED_SPRING_CONFIGURATION_CLASSES,
        SPECIFIED_SPRING_INTEGRATION_TESTS,
        MOCK_CLASSES,
        MOCK_STATIC_CLASSES,
        MOCK_CONSTRUCTION_CLASSES,
        MOCKS_ENABLED,
        SPECIFIED_WARNINGS_TO_SUPPRESS,
        SPECIFIED_INLINE_ACT_INTO_ASSERT,
        SPECIFIED_INLINE_ARRANGE_INTO_ACT_ASSERT,
        SPECIFIED_INLINE_CHAINED_MEMBER_ACCESSES,
        SPECIFIED_INLINE_CONSTRUCTORS,
        SPECIFIED_INLINE_IMMEDIATE_VALUES,
        SPECIFIED_JOIN_SIMPLE_TESTS,
        SPECIFIED_SHOW_SECTION_COMMENTS,
        SPECIFIED_STOP_ON_FIRST_SUCCESS,
        SPECIFIED_SPRING_TESTS_ENABLED)
    );
    // Lists are stored as given, with no copy or null check here.
    this.allowedJniPrefixes = allowedJniPrefixes;
    // Each parameter goes to the field of the same name. Because every field is final, each must
    // be assigned exactly once in this constructor or the class does not compile, which catches a
    // forgotten assignment when a setting is added.
    this.sandboxingEnabled = sandboxingEnabled;
    this.coverAllEnums = coverAllEnums;
    this.fuzzingIterations = fuzzingIterations;
    this.keepNonCompilingTests = keepNonCompilingTests;
    this.keepNonDeterministicTests = keepNonDeterministicTests;
    this.keepPartialTests = keepPartialTests;
    this.keepTestsWithoutAssertions = keepTestsWithoutAssertions;
    this.keepTestsWithViolations = keepTestsWithViolations;
    this.keepThrowingTests = keepThrowingTests;
    // Set in parameter order, between keepThrowingTests and skeletonTestsAsFallback, even though
    // the field is declared further down.
    this.perMethodTimeouts = perMethodTimeouts;
    this.skeletonTestsAsFallback = skeletonTestsAsFallback;
    this.skeletonTestsOnly = skeletonTestsOnly;
    this.activeSpringProfiles = activeSpringProfiles;
    this.springConfigurationClasses = springConfigurationClasses;
    this.springIntegrationTests = springIntegrationTests;
    this.excludedPaths = excludedPaths;
    this.includedPaths = includedPaths;
    this.excludedClassNames = excludedClassNames;
    this.generateSkeletonsOnly = generateSkeletonsOnly;
    this.warningsToSuppress = warningsToSuppress;
    this.inlineActIntoAssert = inlineActIntoAssert;
    this.inlineArrangeIntoActAssert = inlineArrangeIntoActAssert;
    this.inlineChainedMemberAccesses = inlineChainedMemberAccesses;
    this.inlineConstructors = inlineConstructors;
    this.inlineImmediateValues = inlineImmediateValues;
    this.joinSimpleTests = joinSimpleTests;
    this.showSectionComments = showSectionComments;
    this.stopOnFirstSuccess = stopOnFirstSuccess;
    this.springTestsEnabled = springTestsEnabled;
  }

  /**
   * Declared public, whereas the other detectors in this package override execute as protected;
   * Java allows an override to widen access.
   */
  @Override
  public final void execute(final Facts context, final Object listener) {
    // One set call per field, in the same order as the provides list passed to the constructor, so
    // the two lists can be checked against each other line by line.
    SPECIFIED_ALLOWED_JNI_PREFIXES.set(context, allowedJniPrefixes);
    SPECIFIED_SANDBOXING_ENABLED.set(context, sandboxingEnabled);
    SPECIFIED_COVER_ALL_ENUMS.set(context, coverAllEnums);
    // The int is boxed to Integer for the call, as each boolean below is boxed to Boolean.
    SPECIFIED_FUZZING_ITERATIONS.set(context, fuzzingIterations);
    SPECIFIED_KEEP_NON_COMPILING_TESTS.set(context, keepNonCompilingTests);
    SPECIFIED_KEEP_NONDETERMINISTIC_TESTS.set(context, keepNonDeterministicTests);
    SPECIFIED_KEEP_PARTIAL_TESTS.set(context, keepPartialTests);
    SPECIFIED_KEEP_TESTS_WITHOUT_ASSERTIONS.set(context, keepTestsWithoutAssertions);
    SPECIFIED_KEEP_TESTS_WITH_VIOLATIONS.set(context, keepTestsWithViolations);
    SPECIFIED_KEEP_THROWING_TESTS.set(context, keepThrowingTests);
    // The Timeouts object is written as the same reference the constructor received.
    SPECIFIED_PER_METHOD_TIMEOUTS.set(context, perMethodTimeouts);
    SPECIFIED_SKELETON_TESTS_AS_FALLBACK.set(context, skeletonTestsAsFallback);
    SPECIFIED_SKELETON_TESTS_ONLY.set(context, skeletonTestsOnly);
    // Both Spring lists go out exactly as received, whether empty or not.
    SPECIFIED_ACTIVE_SPRING_PROFILES.set(context, activeSpringProfiles);
    SPECIFIED_SPRING_CONFIGURATION_CLASSES.set(context, springConfigurationClasses);
    SPECIFIED_SPRING_INTEGRATION_TESTS.set(context, springIntegrationTests);
    MOCK_CLASSES.set(context, excludedPaths);
    MOCK_STATIC_CLASSES.set(context, includedPaths);
    MOCK_CONSTRUCTION_CLASSES.set(context, excludedClassNames);
    MOCKS_ENABLED.set(context, generateSkeletonsOnly);
    SPECIFIED_WARNINGS_TO_SUPPRESS.set(context, warningsToSuppress);
    // The inline and formatting switches from here down are written one to one, each under the key
    // that matches its field name.
    SPECIFIED_INLINE_ACT_INTO_ASSERT.set(context, inlineActIntoAssert);
    SPECIFIED_INLINE_ARRANGE_INTO_ACT_ASSERT.set(context, inlineArrangeIntoActAssert);
    SPECIFIED_INLINE_CHAINED_MEMBER_ACCESSES.set(context, inlineChainedMemberAccesses);
    SPECIFIED_INLINE_CONSTRUCTORS.set(context, inlineConstructors);
    SPECIFIED_INLINE_IMMEDIATE_VALUES.set(context, inlineImmediateValues);
    SPECIFIED_JOIN_SIMPLE_TESTS.set(context, joinSimpleTests);
    SPECIFIED_SHOW_SECTION_COMMENTS.set(context, showSectionComments);
    SPECIFIED_STOP_ON_FIRST_SUCCESS.set(context, stopOnFirstSuccess);
    // Last write of execute; together with the calls above, it sets every key the constructor
    // declared as provided.
    SPECIFIED_SPRING_TESTS_ENABLED.set(context, springTestsEnabled);
  }

}
