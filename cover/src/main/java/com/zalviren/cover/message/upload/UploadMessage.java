package com.zalviren.cover.message.upload;

import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link BaseMessage} that contains enough information for the user to resolve the error/warning.
 */
public abstract class UploadMessage extends BaseMessage {
    /**
     * List of exceptions that could be thrown while uploading the reports and that are downgraded to warnings.
     */
    public List<Exception> uploadWarnings = new ArrayList<>();

    /**
     * Identify whether there are warnings in the member {@code uploadWarnings}
     * @return True, iff there are warnings to report.
     */
    public boolean hasUploadWarnings() {
        // This assumes the list is not null. A subclass that assigns null makes this throw
        // NullPointerException.
        return !uploadWarnings.isEmpty();
    }

    /**
     * Implement this method to provide a failsafe message in the case that the messages' output can't be produced.
     * @return A text message to be displayed instead of the regular output. Note that this method
     * must be careful to avoid throwing any exceptions.
     */
    @Override
    @JsonIgnore
    public abstract String getFallbackMessage();
}
