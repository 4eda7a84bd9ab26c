/*
 * Reports an unusable or absent trace directory. It records whether the directory came from the
 * user and whether it is a repository, and attaches the underlying failure through initCause.
 * Jackson maps the "isUserSpecified", "isRepository" and "cause" keys, and the fallback text
 * relies on the cause's message.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.FileNotFoundException;

/**
 * The specified trace directory is unusable for some reason, including if no trace directory will
 * be found at all.
 */
public class TraceDirectoryMessage extends EnvironmentMessage implements NotRefactorable {

  public final boolean isUserSpecified;

  public final boolean isRepository;

  public TraceDirectoryMessage(
      @JsonProperty("isUserSpecified") boolean isUserSpecified,
      @JsonProperty("isRepository") boolean isRepository,
      @JsonProperty("cause") Throwable cause) {
    super();
    this.isUserSpecified = isUserSpecified;
    this.isRepository = isRepository;
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // The text after the colon comes from getCauseMessage, which this class does not define, so
    // the wording depends on the cause passed to the constructor.
    return "Invalid trace directory: " + getCauseMessage();
  }

  /**
   * The samples cover three of the four flag pairs, all with the same file-not-found cause.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample("Sample with user specified and repository",
            new TraceDirectoryMessage(true, true, new FileNotFoundException("directory /does/not/exist not found")))
        .addSample("Sample with user specified and no repository",
            new TraceDirectoryMessage(true, false, new FileNotFoundException("directory /does/not/exist not found")))
        .addSample("Sample with not user specified and no repository",
            new TraceDirectoryMessage(false, false, new FileNotFoundException("directory /does/not/exist not found")))
        .build();
  }
}
