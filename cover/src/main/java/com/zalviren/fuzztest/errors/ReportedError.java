/*
 * Error value carrying a grouping code, a title, a detail text and a hint. Equality and hashing
 * use only the code, so two errors with the same code but different text are equal, for instance
 * as keys in a set.
 */
package com.zalviren.fuzztest.errors;

public final class ReportedError extends RuntimeException {
    public final String code; // code is a short identifier by which we group errors
    public final String message;
    public final String details;
    public final String hint;

    public ReportedError(String code, String title, String message, String hint) {
        this(code, title, message, hint, null);
    }

    /**
     * The title is stored in the message field and forms the exception message as code, colon,
     * title; the message parameter is stored in details.
     */
    ReportedError(String code, String title, String message, String hint, Throwable cause) {
        super(code + ": " + title);

        this.code = code;
        this.message = title;
        this.details = message;
        this.hint = hint;
        initCause(cause);
    }

    @Override
    public final int hashCode() {
        return this.code.hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        return this.code.equals(((ReportedError) o).code);
    }
}
