package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;

/**
 * An exception occurred when trying to close a ClassLoader. Could be benign or an indicator of a
 * bigger problem.
 */
public class ClassLoaderClosingMessage extends InternalMessage implements NotRefactorable {

    /**
     * The only data is the cause. The fallback text is fixed and does not include it.
     */
    public ClassLoaderClosingMessage(@JsonProperty("cause") Throwable cause) {
        initCause(cause);
    }

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "Failed to close a ClassLoader";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new ClassLoaderClosingMessage(
            new IOException("A simple reason")));
    }
}
