/*
 * Reports a failure to write a file, holding the destination path and a cause that is handed to
 * the inherited initCause. It offers no refactoring.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Event indicating problems writing a file.
 */
public class FileWritingMessage extends EnvironmentMessage implements NotRefactorable {

  public final Path destination;

  public FileWritingMessage(@JsonProperty("destination") Path destination,
      @JsonProperty("cause") Throwable cause) {
    this.destination = destination;
    // Unlike the deletion message, the cause may be any Throwable, so errors other than
    // IOException can be attached too.
    this.initCause(cause);
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // The destination is printed through Path's toString, for example the temp directory in the
    // samples; a null destination prints "null".
    return "Cannot write file to " + destination;
  }

  static BaseMessageSamples samples() {
    // Samples cover a plain IOException and a CharacterCodingException, which has no detail
    // message of its own.
    return BaseMessageSamples.builder()
            .addSample("IO Exception",
                new FileWritingMessage(Paths.get(System.getProperty("java.io.tmpdir")),
                    new IOException("dummy IO Exception")))
            .addSample("Character Coding Exception",
                new FileWritingMessage(Paths.get(System.getProperty("java.io.tmpdir")),
                    new CharacterCodingException()))
            .build();
  }

}
