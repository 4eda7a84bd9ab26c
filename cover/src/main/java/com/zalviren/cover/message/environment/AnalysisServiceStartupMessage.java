/*
 * Reports that the analysis service could not start up. It holds a list of other environment
 * messages, each giving one reason for the failure. The list may be empty, as one sample shows.
 * The fallback text names only the failure and includes none of the reasons.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.exception.NonSerializableException;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.List;

/**
 * Failed to start up the analysis service. There might be multiple reasons for this.
 */
public class AnalysisServiceStartupMessage extends EnvironmentMessage
    implements NonSerializableException, NotRefactorable {

  /**
   * The reference is stored exactly as passed in, so this exposes the caller's own list. Elements
   * may be any EnvironmentMessage subtype, for example a certificate message.
   */
  public final List<? extends EnvironmentMessage> failureReasons;

  @JsonCreator
  public AnalysisServiceStartupMessage(
      @JsonProperty("failureReasons") final List<? extends EnvironmentMessage> failureReasons) {
    this.failureReasons = failureReasons;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Unable to start up analysis service";
  }

  /**
   * Covers the one-reason case, with a nested certificate message, and the empty-list case.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with reasons",
            new AnalysisServiceStartupMessage(
                Collections.singletonList(
                    new ServiceConnectionCertificateMessage(
                        "test", new CertificateException("dummy")))))
        .addSample("Sample with no reasons", new AnalysisServiceStartupMessage(Collections.emptyList()))
        .build();
  }
}
