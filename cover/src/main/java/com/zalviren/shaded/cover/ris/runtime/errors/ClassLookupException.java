package com.zalviren.shaded.cover.ris.runtime.errors;

import com.zalviren.cover.ris.runtime.util.TextBuilder;
import com.zalviren.shaded.cover.ris.runtime.classmodel.ClassKey;
import com.zalviren.shaded.cover.ris.runtime.util.RuntimeUtil;

/** This exception is thrown when a class is not found in a class loader. */
public final class ClassLookupException extends RuntimeException {
    /** The class that was not found. */
    private ClassKey classKey;


    /** Construct the new exception for the given internal class name and loader. */
    public ClassLookupException(ClassLoader loader, String className) {
        // resolve would move the key to a parent loader that has the class file. The assertion
        // requires that no such move happened, so the message names the loader that was asked.
        this.classKey = ClassKey.resolve(className, loader);
        assert (classKey.loader == loader) : "expected '" + loader + "' instead of '" + classKey.loader + "'";
    }


    @Override
    public final String getMessage() {
        final TextBuilder message = new TextBuilder();

        message.append("Class '");
        message.append(RuntimeUtil.toClassName(classKey.internalName));
        message.append("' not found in loader '");
        message.append(classKey.loader);
        message.append("'");

        return message.toString();
    }
}
