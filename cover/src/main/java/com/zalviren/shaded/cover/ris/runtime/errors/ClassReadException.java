package com.zalviren.shaded.cover.ris.runtime.errors;

import com.zalviren.cover.ris.runtime.util.TextBuilder;
import com.zalviren.shaded.cover.ris.runtime.classmodel.ClassKey;
import com.zalviren.shaded.cover.ris.runtime.util.RuntimeUtil;

import java.io.IOException;
import java.io.UncheckedIOException;

/** This exception is thrown when a class could not be read from a class loader. */
public final class ClassReadException extends UncheckedIOException {
    /** The class that we tried to read. */
    private ClassKey classKey;

    /** Construct the new exception for the given internal class name, resolved against the loader. */
    public ClassReadException(ClassLoader loader, String className, IOException cause) {
        // resolve may move the key to a parent loader that also has the class file. The message
        // then names that loader rather than the one passed in.
        this(ClassKey.resolve(className, loader), cause);
    }

    /** Construct the new exception. */
    private ClassReadException(ClassKey classKey, IOException cause) {
        super(cause);
        this.classKey = classKey;
    }


    @Override
    public final String getMessage() {
        // The message is rebuilt from the key on each call. It does not include the cause's
        // message, which stays reachable through getCause.
        final TextBuilder message = new TextBuilder();

        message.append("I/O error while reading class '");
        message.append(RuntimeUtil.toClassName(classKey.internalName));
        message.append("' from loader '");
        message.append(classKey.loader);
        message.append("'");

        return message.toString();
    }
}
