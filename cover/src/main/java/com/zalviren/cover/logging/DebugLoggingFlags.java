package com.zalviren.cover.logging;

import com.zalviren.cover.utils.DiffblueEnvironmentVariable;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Calculates on start-up whether optional logging is requested. The logging flag names to set in DIFFBLUE_EXTRA_LOGGING
 * are listed below.
 *
 * <ul>
 *   <li>"listeners" will enable dumping logging from the {@link
 *       com.zalviren.cover.tracing.computation.filter.AbstractTestGenerationListener} and its
 *       subclasses
 *   <li>"dataflow" will enable logging for errors resolving the symbols of a class
 *   <li>"provider-detail" will enable detailed info (and the summary info) when constructing an
 *       A * search trace
 *   <li>"provider" will enable summary info when constructing an A * search trace
 *   <li>"fuzzing-loop" will enable logging of the repeated invocation of a fuzzer to find inputs
 *       that don't fail.
 *   <li>"assertion-generation-detail" will enable logging how an assertion was generated from the
 *       before and after values and where those values came from
 * </ul>
 */
public class DebugLoggingFlags {
  public static final boolean logTestGenerationListenerEvents;
  public static final boolean logDataflowLimitations;
  public static final boolean logProviderSummary;
  public static final boolean logProviderDetail;
  public static final boolean logFuzzingLoop;
  public static final boolean logAssertionGenerationDetail;

  /** On start-up cache whether extra log lines are requested or not. */
  static {
    // Read once when the class is initialised, so changing the variable later has no effect on
    // these flags.
    String loggingFlagsAsString = DiffblueEnvironmentVariable.DIFFBLUE_EXTRA_LOGGING.getValue();
    // Names are split on commas with no trimming, so "listeners, dataflow" enables only listeners.
    // An unset variable gives no flags, and an empty value matches none.
    Set<String> loggingFlags =
        loggingFlagsAsString == null
            ? Collections.emptySet()
            : Arrays.stream(loggingFlagsAsString.split(","))
                .collect(Collectors.toCollection(LinkedHashSet::new));

    logTestGenerationListenerEvents = loggingFlags.contains("listeners");
    logDataflowLimitations = loggingFlags.contains("dataflow");
    logProviderDetail = loggingFlags.contains("provider-detail");
    // provider-detail implies the summary, so either name turns this on.
    logProviderSummary = logProviderDetail || loggingFlags.contains("provider");
    logFuzzingLoop = loggingFlags.contains("fuzzing-loop");
    logAssertionGenerationDetail = loggingFlags.contains("assertion-generation-detail");
  }
}
