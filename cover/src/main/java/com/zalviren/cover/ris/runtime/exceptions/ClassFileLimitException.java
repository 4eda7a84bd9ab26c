package com.zalviren.cover.ris.runtime.exceptions;

/**
 * Thrown when a class exceeds byte code size limits
 */
public final class ClassFileLimitException extends Exception {
    /** The major version number of the class in violation of the limits */
    public final int major;

    /** deviant method's position in the class */
    public final long position;

    /** deviant method byte code length */
    public final long length;

    /**
     * Carries the class version and where and by how much a method exceeded the limit, so callers
     * need not parse the message.
     */
    public ClassFileLimitException(
            final String message, final int major, final long position, final long length) {
        super(message);
        this.major = major;
        this.position = position;
        this.length = length;
    }
}
