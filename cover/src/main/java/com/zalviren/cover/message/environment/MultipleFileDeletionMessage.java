/*
 * Groups several per-file deletion failures into one message. They arrive either as a ready list,
 * which Jackson supplies from "causes", or as varargs gathered into a list. The fallback text is
 * fixed and does not list the files. The samples show two causes and none.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * Multiple files could not be deleted, details of the causes for each file are held in
 * {@link #causes}.
 */
public class MultipleFileDeletionMessage extends EnvironmentMessage implements NotRefactorable {
    /**
     * This field is not final, and the list constructor stores the caller's list as given, so
     * later changes to that list show through this message.
     */
    public List<FileDeletionMessage> causes;

    public MultipleFileDeletionMessage(@JsonProperty("causes") List<FileDeletionMessage> causes) {
        this.causes = causes;
    }

    @JsonIgnore
    public MultipleFileDeletionMessage(FileDeletionMessage... causes) {
        this.causes = Arrays.asList(causes);
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Cannot delete multiple files";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder()
                .addSample(
                        "Sample with causes",
                        new MultipleFileDeletionMessage(
                                new FileDeletionMessage(Paths.get("/path/to/file/one"), new IOException("first dummy IO Exception")),
                                new FileDeletionMessage(Paths.get("/path/to/file/two"), new IOException("second dummy IO Exception"))))
                .addSample(
                        "Sample with no causes",
                        new MultipleFileDeletionMessage())
                .build();
    }
}
