/*
 * Wraps an IOException raised while reading a class file as an unchecked exception whose message
 * names the class and its loader.
 */
package com.zalviren.shaded.cover.ris.runtime.error;

import com.zalviren.shaded.cover.ris.runtime.hierarchy.ClassIdentity;

import java.io.IOException;
import java.io.UncheckedIOException;

public final class ClassReadException extends UncheckedIOException {

    public ClassReadException(ClassLoader loader, String className, IOException exception) {
        // The message shows the normalized loader, which may be a parent of the loader passed in.
        this(ClassIdentity.fromNameAndLoader(className, loader), exception);
    }

    private ClassReadException(ClassIdentity id, IOException exception) {
        super("I/O error while reading class '" + id.internalName + "' from class loader '" + id.loader + "'", exception);
    }
}
