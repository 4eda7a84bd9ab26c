/*
 * Checked exception carrying the recording's path and a free-text reason as public fields, so
 * callers can read them without parsing the message.
 */
package com.zalviren.cover.ris.runtime.exceptions;

import com.zalviren.cover.ris.runtime.util.TextBuilder;

import java.nio.file.Path;

/**
 * Indicates the given recording couldn't be replayed
 */
public final class InvalidRecordingException extends Exception {
    public final Path recordingPath;
    public final String reason;

    public InvalidRecordingException(final Path recordingPath, final String reason) {
        this.recordingPath = recordingPath;
        this.reason = reason;
    }

    /**
     * No message goes to the superclass; the text is composed here on each call from the path and
     * reason.
     */
    @Override
    public String getMessage() {
        TextBuilder builder;
        builder = new TextBuilder();
        builder.append("Invalid Cover Replay recording: '");
        builder.append(recordingPath);
        builder.append("': ");
        builder.append(reason);
        return builder.toString();
    }
}
