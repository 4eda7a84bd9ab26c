/*
 * Unchecked exception for a class that failed to load, keeping the class name and the underlying
 * cause.
 */
package com.zalviren.cover.commons.reflect;

public class CannotLoadClassException extends RuntimeException {
    public final String className;

    public CannotLoadClassException(String className, Throwable cause) {
        super("Unable to load class '" + className + "'", cause);
        this.className = className;
    }
}
