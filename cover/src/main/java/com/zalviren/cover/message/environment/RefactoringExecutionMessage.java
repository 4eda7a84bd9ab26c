/*
 * Reports that an external refactoring command failed to run. It keeps the exact command text and,
 * when one is given, the throwable that caused the failure.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;

import javax.annotation.Nullable;

public class RefactoringExecutionMessage extends EnvironmentMessage
        implements ShouldBeRefactorableRequiresRefinement {
    @AllowedString
    public final String refactoringCommand;

    /**
     * This constructor never calls initCause, so the cause stays unset. Use the two-argument form
     * when an exception is available.
     */
    public RefactoringExecutionMessage(String refactoringCommand) {
        this.refactoringCommand = refactoringCommand;
    }

    /**
     * Jackson binds JSON to this constructor through the annotated parameters. The cause is
     * nullable and is handed to initCause as given.
     */
    public RefactoringExecutionMessage(@JsonProperty("refactoringCommand") String refactoringCommand,
            @JsonProperty("cause") @Nullable Throwable cause) {
        this.refactoringCommand = refactoringCommand;
        initCause(cause);
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // The command is placed on its own line and followed by a newline, so a long command such
        // as the mvn sample appears in full on a separate line under the heading.
        return "Failed to run refactoring command:\n" + refactoringCommand + "\n";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new RefactoringExecutionMessage(
                "mvn rewrite.activeRecipes=com.zalviren.cover.refactoring.Recipe", new IOException()));
    }
}
