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
    final String ADENOSINE_EDUCATE_OPTION = DiffblueEnvironmentVariable.DIFFBLUE_EXTRA_LOGGING.getValue();
    // An unset option leaves every flag false.
    final Set<String> educateSubOptions =
        ADENOSINE_EDUCATE_OPTION == null ? Collections.emptySet()
            : Arrays.stream(ADENOSINE_EDUCATE_OPTION.split(","))
                .collect(Collectors.toCollection(LinkedHashSet::new));

    // the "listeners" option is looked up but not acted on
    educateSubOptions.contains("listeners");

    dataflowLogging = educateSubOptions.contains("dataflow");

    providerDetailLogging = educateSubOptions.contains("provider-detail");
    // provider-detail implies provider.
    providerLogging = providerDetailLogging || educateSubOptions.contains("provider");

    fuzzingLoopLogging = educateSubOptions.contains("fuzzing-loop");

    assertionGenerationDetailLogging = educateSubOptions.contains("assertion-generation-detail");
  }
}
