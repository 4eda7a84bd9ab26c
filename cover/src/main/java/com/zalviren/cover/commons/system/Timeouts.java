/*
 * Holds four durations as a value object that Jackson can build from JSON: soft, hard,
 * Spring-startup and initial-execution timeouts. The three-argument constructor and ofMillis both
 * copy the soft timeout into the initial-execution timeout. equals, hashCode and toString cover
 * all four fields.
 */
package com.zalviren.cover.commons.system;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.util.Objects;

public class Timeouts {
  private Duration softTimeout;
  private Duration initialExecutionTimeout;
  private Duration hardTimeout;
  private Duration springStartupTimeout;

  /**
   * initialExecutionTimeout defaults to the soft timeout
   */
  @JsonIgnore
  public Timeouts(
      Duration softTimeout, Duration hardTimeout,
      Duration springStartupTimeout) {
    // This delegates with the order changed: the four-argument constructor takes
    // initialExecutionTimeout last, so softTimeout is passed twice.
    this(softTimeout, hardTimeout, springStartupTimeout, softTimeout);
  }

  /**
   * Jackson maps each named JSON property to a parameter, so a property absent from the JSON
   * leaves its field null rather than taking the soft-timeout default.
   */
  @JsonCreator
  public Timeouts(
      @JsonProperty("softTimeout")
      Duration softTimeout,
      @JsonProperty("hardTimeout")
      Duration hardTimeout,
      @JsonProperty("springStartupTimeout")
      Duration springStartupTimeout,
      @JsonProperty("initialExecutionTimeout")
      Duration initialExecutionTimeout) {
    this.softTimeout = softTimeout;
    this.initialExecutionTimeout = initialExecutionTimeout;
    this.hardTimeout = hardTimeout;
    this.springStartupTimeout = springStartupTimeout;
  }

  public Duration getSoftTimeout() {
    return softTimeout;
  }

  public Duration getInitialExecutionTimeout() {
    return initialExecutionTimeout;
  }

  public Duration getHardTimeout() {
    return hardTimeout;
  }

  public Duration getSpringStartupTimeout() {
    return springStartupTimeout;
  }

  /**
   * All four durations are Duration.ZERO, so this equals any Timeouts built from four zero
   * durations.
   */
  public static Timeouts ZERO =
      new Timeouts(
          Duration.ZERO, Duration.ZERO, Duration.ZERO, Duration.ZERO);

  @JsonIgnore
  public static Timeouts ofMillis(
      long softMillis, long hardMillis, long springMillis) {
    // For example, ofMillis(500, 2000, 30000) gives soft and initial 500 ms, hard 2 s and Spring
    // startup 30 s.
    return new Timeouts(
        Duration.ofMillis(softMillis),
        Duration.ofMillis(hardMillis),
        Duration.ofMillis(springMillis),
        Duration.ofMillis(softMillis));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Timeouts timeouts = (Timeouts) o;
    // Objects.equals treats two null fields as equal, which matches Objects.hash in hashCode.
    return Objects.equals(softTimeout, timeouts.softTimeout)
           && Objects.equals(initialExecutionTimeout, timeouts.initialExecutionTimeout)
           && Objects.equals(hardTimeout, timeouts.hardTimeout)
           && Objects.equals(springStartupTimeout, timeouts.springStartupTimeout);
  }

  @Override
  public int hashCode() {
    return Objects.hash(softTimeout, initialExecutionTimeout, hardTimeout, springStartupTimeout);
  }

  @Override
  public String toString() {
    return "Timeouts{"
           + "softTimeout="
           + softTimeout
           + ", initialExecutionTimeout="
           + initialExecutionTimeout
           + ", hardTimeout="
           + hardTimeout
           + ", springStartupTimeout="
           + springStartupTimeout
           + '}';
  }
}
