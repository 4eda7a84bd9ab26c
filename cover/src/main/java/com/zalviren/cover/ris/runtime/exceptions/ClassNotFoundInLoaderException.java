/*
 * Unchecked exception that records the class identity a lookup failed on and composes its message
 * from that identity on demand, so no message string is handed to the superclass.
 */
package com.zalviren.cover.ris.runtime.exceptions;

import com.zalviren.cover.ris.runtime.classinfo.ClassIdentity;
import com.zalviren.cover.ris.runtime.util.TextBuilder;
import com.zalviren.shaded.cover.ris.runtime.util.RuntimeUtil;

import javax.annotation.Nullable;

/** Indicates a class wasn't found in a ClassLoader */
public final class ClassNotFoundInLoaderException extends RuntimeException {
    private ClassIdentity classIdentity;

    public ClassNotFoundInLoaderException(
            final @Nullable ClassLoader loader, final String internalName) {
        // resolve may move the identity up to an ancestor loader that also provides the class
        // file; the assertion below expects it to stay on the given loader, which holds when no
        // ancestor has that resource.
        this.classIdentity = ClassIdentity.resolve(internalName, loader);

        assert classIdentity.loader == loader
                : new StringBuilder()
                .append("expected '")
                .append(loader)
                .append("' instead of '")
                .append(classIdentity.loader)
                .append("'")
                .toString();
    }

    /**
     * Takes an identity that is already resolved, so there is no resolution step or loader check
     * here.
     */
    public ClassNotFoundInLoaderException(final ClassIdentity classIdentity) {
        this.classIdentity = classIdentity;
    }

    @Override
    public String getMessage() {
        // The message is rebuilt on every call from the stored name and loader.
        TextBuilder builder;
        builder = new TextBuilder();
        builder.append("Class '");
        builder.append(RuntimeUtil.toClassName(classIdentity.internalName));
        builder.append("' not found in loader '");
        builder.append(classIdentity.loader);
        builder.append("'");
        return builder.toString();
    }
}
