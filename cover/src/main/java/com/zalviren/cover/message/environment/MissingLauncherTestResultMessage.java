/*
 * Reports that the launcher's location could not be determined, with an optional underlying
 * exception as its only data. The type is marked as refactorable pending refinement. Its samples
 * cover an IOException cause and no cause.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;

import javax.annotation.Nullable;

public class MissingLauncherTestResultMessage extends EnvironmentMessage implements ShouldBeRefactorableRequiresRefinement {

    public MissingLauncherTestResultMessage(@Nullable @JsonProperty("cause") Throwable cause) {
        // The cause is passed to initCause instead of being kept in a field. Null, as in the
        // second sample, stands for no underlying exception.
        this.initCause(cause);
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Unable to determine location of the launcher";
    }


    static BaseMessageSamples samples() {
        return BaseMessageSamples
                .builder()
                .addSample(
                        "Sample with cause",
                        new MissingLauncherTestResultMessage(
                                new IOException("dummy")
                        )
                )
                .addSample(
                        "Sample with no cause",
                        new MissingLauncherTestResultMessage(
                                null
                        )
                )
                .build();
    }
}
