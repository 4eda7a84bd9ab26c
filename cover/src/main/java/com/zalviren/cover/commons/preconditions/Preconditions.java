/*
 * Argument-check helper that throws IllegalArgumentException on null and otherwise returns the
 * reference unchanged.
 */
package com.zalviren.cover.commons.preconditions;

import javax.annotation.Nullable;

public final class Preconditions {

    public static <T> T checkNotNull(@Nullable final T reference) {
        if (reference == null) {
            throw new IllegalArgumentException("Argument was null");
        }
        return reference;
    }
}
