/*
 * Unchecked exception that carries an optional identifier of an existing test method up to whoever
 * catches it; it sets no message or cause.
 */
package com.zalviren.cover.combination;

import com.zalviren.cover.commons.reflect.MethodIdentifier;

import java.util.Optional;

/**
 * Carries the existing test method, if there is one.
 */
public final class ExistingTestMethodException extends RuntimeException {
    private final Optional<MethodIdentifier> existingTestMethod;
    public ExistingTestMethodException(Optional<MethodIdentifier> existingTestMethod) {
        this.existingTestMethod = existingTestMethod;
    }

    public final Optional<MethodIdentifier> getExistingTestMethod() {
        return this.existingTestMethod;
    }
}
