/*
 * Unchecked wrapper for an IOException hit while reading a class's bytes, tagged with the class
 * identity so the message names both the class and its loader.
 */
package com.zalviren.cover.ris.runtime.exceptions;

import com.zalviren.cover.ris.runtime.classinfo.ClassIdentity;
import com.zalviren.cover.ris.runtime.util.TextBuilder;
import com.zalviren.shaded.cover.ris.runtime.util.RuntimeUtil;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.annotation.Nullable;

/**
 * Indicates an unexpected failure to read a class's bytecode
 */
public final class ClassReadException extends UncheckedIOException {
    private ClassIdentity classIdentity;

    public ClassReadException(
            final @Nullable ClassLoader loader,
            final String internalName,
            final IOException cause) {
        // Resolves the name first, so the recorded loader may be an ancestor of the given one when
        // that ancestor provides the class file.
        this(ClassIdentity.resolve(internalName, loader), cause);
    }

    public ClassReadException(final ClassIdentity classIdentity, final IOException cause) {
        // The IOException stays reachable as the cause; getMessage below replaces the inherited
        // message and does not include the cause's text.
        super(cause);
        this.classIdentity = classIdentity;
    }

    @Override
    public String getMessage() {
        TextBuilder builder;
        builder = new TextBuilder();
        builder.append("I/O error while reading class '");
        builder.append(RuntimeUtil.toClassName(classIdentity.internalName));
        builder.append("' from loader '");
        builder.append(classIdentity.loader);
        builder.append("'");
        return builder.toString();
    }
}
