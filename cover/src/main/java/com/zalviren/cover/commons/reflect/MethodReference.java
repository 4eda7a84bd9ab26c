/*
 * Immutable value holding a class name, method name and descriptor, built through the constructor,
 * of, or parse via MethodIdentifier; equality and hashing cover all three fields.
 */
package com.zalviren.cover.commons.reflect;

import java.util.Objects;

/**
 * Fully describes a class, method, and method description.
 */
public final class MethodReference {
    public final String className;

    public final String methodName;

    public final String descriptor;

    public MethodReference(String className, String methodName, String descriptor) {
        // A null argument throws NullPointerException here, unlike Preconditions.checkNotNull,
        // which throws IllegalArgumentException.
        this.className = Objects.requireNonNull(className);
        this.methodName = Objects.requireNonNull(methodName);
        this.descriptor = Objects.requireNonNull(descriptor);
    }

    /** A reference to the method of the given class, name and descriptor. */
    public static MethodReference of(String className, String methodName, String descriptor) {
        return new MethodReference(className, methodName, descriptor);
    }

    /**
     * Parses the signature form that {@link MethodIdentifier#parse(String)} reads, e.g.
     * {@code java.lang.System.currentTimeMillis:()J}.
     */
    public static MethodReference parse(String signature) {
        final MethodIdentifier method = MethodIdentifier.parse(signature);
        // The three parsed parts still pass the constructor's null checks.
        return new MethodReference(method.className, method.methodName, method.descriptor);
    }

    @Override
    public final int hashCode() {
        // Hashes the same three fields that equals compares, so equal references share a hash
        // code.
        return Objects.hash(className, methodName, descriptor);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // This test also rejects null, and because the class is final no subclass can break
        // symmetry.
        if (!(obj instanceof MethodReference)) {
            return false;
        }
        MethodReference other = ((MethodReference) obj);
        return Objects.equals(className, other.className) &&
                Objects.equals(methodName, other.methodName) &&
                Objects.equals(descriptor, other.descriptor);
    }

    @Override
    public final String toString() {
        // For example, of("A", "b", "()V") prints class 'A', method 'b', descriptor '()V'.
        return String.format("class '%s', method '%s', descriptor '%s'", this.className, this.methodName, this.descriptor);
    }
}
