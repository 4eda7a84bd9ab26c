/*
 * Records a trace-directory problem as two flags, whether the directory was user specified and
 * whether it is a repository, plus the underlying exception. The exception is stored as the
 * throwable cause, not as a field. samples() builds three flag combinations for display.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.FileNotFoundException;

public class TraceDirectoryMessage extends EnvironmentMessage implements NotRefactorable {

  public final boolean isUserSpecified;
  public final boolean isRepository;

  public TraceDirectoryMessage(@JsonProperty("isUserSpecified") boolean isUserSpecified,
                               @JsonProperty("isRepository") boolean isRepository,
                               @JsonProperty("cause") Throwable e) {
    this.isUserSpecified = isUserSpecified;
    this.isRepository = isRepository;
    // The JSON "cause" property ends up here through initCause, so callers read it back with
    // getCause() rather than from a field.
    this.initCause(e);
  }

  static BaseMessageSamples samples() {
    // All three samples share the same FileNotFoundException text; only the two flags differ
    // between them.
    return BaseMessageSamples.builder()
        .addSample("Sample with user specified and repository",
            new TraceDirectoryMessage(true, true,
                new FileNotFoundException("directory /does/not/exist not found")))
        .addSample("Sample with user specified and no repository",
            new TraceDirectoryMessage(true, false,
                new FileNotFoundException("directory /does/not/exist not found")))
        .addSample("Sample with not user specified and no repository",
            new TraceDirectoryMessage(false, false,
                new FileNotFoundException("directory /does/not/exist not found")))
        .build();
  }
}
