package com.zalviren.cover.detection;

import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.dependency.execution.ExecutionResult;

import java.time.Duration;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Base class for detectors that look for missing class errors.
 *
 * @param <T> The type of fact being detected.
 */
public abstract class AbstractMissingClassDetector<T extends Fact<?>> extends DetectorBase {

  /**
   * Shared by every subclass, since the field is static.
   */
  private static final Duration timeout = Duration.ofSeconds(240);
  private static final Logger LOG = LoggerFactory.getLogger(AbstractMissingClassDetector.class);
  /**
   * Matched with matches(), so the whole line must fit. The leading .* lets the error follow any
   * prefix, and group 1 captures the rest of the line.
   */
  private static final Pattern noClassDefPattern =
    Pattern.compile(".*java\\.lang\\.NoClassDefFoundError: (.*)$");
  private static final Pattern classNotFoundPattern =
    Pattern.compile(".*java\\.lang\\.ClassNotFoundException: (.*)$");
  /**
   * The bracketed marker is matched literally.
   */
  private static final Pattern notFoundPattern = Pattern.compile(".*\\[NOT FOUND] (.*)$");

  // Collects the first group of every output line matching the pattern
  private static Set collectMatches(
    final ExecutionResult result,
    final Pattern pattern) {
    // Each matching line adds its group 1. Duplicate names collapse in the set.
    return result.getOutput()
      .stream()
      .map(pattern::matcher)
      .filter(Matcher::matches)
      .map(matcher -> matcher.group(1))
      .collect(StreamCollectors.toSet());
  }

}
