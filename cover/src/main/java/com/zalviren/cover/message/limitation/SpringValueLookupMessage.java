/*
 * Reports a Spring @Value placeholder that could not be resolved, together with the candidate
 * property sources that were searched and the ones actually found. The constructor copies the
 * found sources into an insertion-ordered set, and getSources pairs each candidate with a status
 * taken from that set. The fallback text and getSources are both marked @JsonIgnore, so they stay
 * out of the JSON form.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.environment.EnvironmentMessage;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * An environment message to report a failed Spring {@code @Value} annotation.
 */
public class SpringValueLookupMessage extends EnvironmentMessage
    implements ShouldBeRefactorableRequiresRefinement {

  /**
   * Free-text detail that is appended to the fallback text.
   */
  @AllowedString public final String message;
  /**
   * Candidate source names in the order given; they are stored without copying and may contain
   * duplicates.
   */
  public final List<String> sourcesCandidate;
  /**
   * The sources that were found, kept in a LinkedHashSet so that membership checks are quick and
   * input order is preserved.
   */
  public final Set<String> sourcesActual;

  public SpringValueLookupMessage(
      @JsonProperty("message") String message,
      @JsonProperty("sourcesCandidate") List<String> sourcesCandidate,
      @JsonProperty("sourcesActual") Collection<String> sourcesActual) {
    this.message = message;
    this.sourcesCandidate = sourcesCandidate;
    // Accepts any Collection, such as a List read from JSON, and copies it, so duplicates like [a,
    // a] collapse to {a}; a null collection throws NullPointerException here.
    this.sourcesActual = new LinkedHashSet<>(sourcesActual);
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Spring @Value annotation can't be resolved: " + message;
  }

  @JsonIgnore
  public List<String> getSources() {
    // A candidate found in sourcesActual is reported as lacking the required variables, and any
    // other candidate as missing. For example, candidates [x, y] with actual {x} give ["x (doesn't
    // contain the required variables)", "y (file missing)"]. Names in sourcesActual that are not
    // candidates are not listed.
    return sourcesCandidate.stream()
        .map(
            s ->
                String.format(
                    "%s (%s)",
                    s, sourcesActual.contains(s) ? "doesn't contain the required variables" : "file missing"))
        .collect(Collectors.toList());
  }

  /**
   * The samples move from one found candidate to none found, then several unfound, then both lists
   * empty, in which case getSources returns an empty list.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with all details",
            new SpringValueLookupMessage(
                "Can't find Spring value",
                Collections.singletonList("application-xxx.properties"),
                Collections.singletonList("application-xxx.properties")))
        .addSample(
            "Sample with one candidate source but no actual sources",
            new SpringValueLookupMessage(
                "Can't find Spring value",
                Collections.singletonList("application-xxx.properties"),
                Collections.emptyList()))
        .addSample(
            "Sample with candidate sources but no actual sources",
            new SpringValueLookupMessage(
                "Can't find Spring value",
                Arrays.asList("application-xxx.properties", "application-yyy.properties"),
                Collections.emptyList()))
        .addSample(
            "Sample with no candidate or actual sources",
            new SpringValueLookupMessage(
                "Can't find Spring value", Collections.emptyList(), Collections.emptyList()))
        .build();
  }
}
