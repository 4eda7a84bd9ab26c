package com.zalviren.cover.commons.reflect;

/**
 * An error reporting encountering a class which cannot be loaded by some system.
 */
public final class ClassLoadException extends RuntimeException {
    private String className;

    /**
     * The message names the class, and the underlying failure is kept as the cause.
     */
    public ClassLoadException(String className, Throwable exception) {
        super("Unable to load class '" + className + "'", exception);
        this.className = className;
    }

}
