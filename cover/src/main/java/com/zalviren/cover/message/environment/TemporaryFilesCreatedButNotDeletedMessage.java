/*
 * Reports temporary files that were created and left behind, keeping their paths in a list that
 * Jackson fills from the "temporaryFiles" key through the @JsonCreator constructor. The fallback
 * text joins those paths in list order.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class TemporaryFilesCreatedButNotDeletedMessage extends EnvironmentMessage
    implements ShouldBeRefactorableRequiresRefinement {

  /**
   * Stored exactly as the constructor receives it, so this is the caller's own list; a null list
   * makes getFallbackMessage throw NullPointerException when it streams the list.
   */
  public List<Path> temporaryFiles;

  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with no named files",
            new TemporaryFilesCreatedButNotDeletedMessage(Collections.emptyList()))
        .addSample(
            "Sample with named files",
            new TemporaryFilesCreatedButNotDeletedMessage(
                Arrays.asList(
                    Paths.get("first").toAbsolutePath(), Paths.get("second").toAbsolutePath())))
        .build();
  }

  @JsonCreator
  public TemporaryFilesCreatedButNotDeletedMessage(
      @JsonProperty("temporaryFiles") List<Path> temporaryFiles) {
    this.temporaryFiles = temporaryFiles;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // Joins each path's string form with ", ": the two-file sample gives "/cwd/first,
    // /cwd/second", and an empty list leaves nothing after the colon.
    String paths = temporaryFiles.stream().map(Path::toString).collect(Collectors.joining(", "));
    return "The following temporary files were created but not deleted: " + paths;
  }
}
