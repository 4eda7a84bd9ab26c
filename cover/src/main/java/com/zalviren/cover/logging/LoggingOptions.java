package com.zalviren.cover.logging;

import com.zalviren.cover.utils.DiffblueEnvironmentVariable;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Flags read from the comma-separated extra logging option.
 */
public final class LoggingOptions {
  /** Enables logging of data flow analysis. */
  public static final boolean dataflowLogging;

  /** Enables provider logging; also enabled by provider detail logging. */
  public static final boolean providerLogging;

  /** Enables more detailed provider logging. */
  public static final boolean providerDetailLogging;

  /** Enables logging of fuzzing loop iterations. */
  public static final boolean fuzzingLoopLogging;

  /** Enables logging of details of the assertion generation algorithm results. */
  public static final boolean assertionGenerationDetailLogging;

  static {
    // Read once at class initialisation, so later changes to the option are not seen. Matching is
    // exact and case-sensitive with no trimming, so " provider" does not match.
    final String extraLogging = DiffblueEnvironmentVariable.DIFFBLUE_EXTRA_LOGGING.getValue();
    // An unset option leaves every flag false.
    final Set<String> extraLoggingFlags =
        extraLogging == null ? Collections.emptySet()
            : Arrays.stream(extraLogging.split(","))
                .collect(Collectors.toCollection(LinkedHashSet::new));

    // the "listeners" option is looked up but not acted on
    extraLoggingFlags.contains("listeners");

    dataflowLogging = extraLoggingFlags.contains("dataflow");

    providerDetailLogging = extraLoggingFlags.contains("provider-detail");
    // provider-detail implies provider.
    providerLogging = providerDetailLogging || extraLoggingFlags.contains("provider");

    fuzzingLoopLogging = extraLoggingFlags.contains("fuzzing-loop");

    assertionGenerationDetailLogging = extraLoggingFlags.contains("assertion-generation-detail");
  }
}
