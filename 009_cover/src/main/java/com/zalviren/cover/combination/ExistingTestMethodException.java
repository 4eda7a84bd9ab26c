package com.zalviren.cover.combination;

import com.zalviren.cover.commons.reflect.MethodId;

import java.util.Optional;

/**
 * Carries the existing test method, if there is one.
 */
public final class ExistingTestMethodException extends RuntimeException {
    /**
     * An empty Optional means there is no existing test method.
     */
    private final Optional<MethodId> existingTestMethod;
    public ExistingTestMethodException(Optional<MethodId> existingTestMethod) {
        this.existingTestMethod = existingTestMethod;
    }

    public final Optional<MethodId> getExistingTestMethod() {
        return this.existingTestMethod;
    }
}
