package com.zalviren.cover.instrument.jsr;

import com.zalviren.cover.classloading.transform.ClassTransformer;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;

/**
 * Transformation class that inlines JSR subroutines in old class files.
 */
public final class JsrInliningTransformer extends ClassTransformer {
    /**
     * Singleton instance of this transformation.
     */
    public static final JsrInliningTransformer INSTANCE = new JsrInliningTransformer();

    /**
     * A new visitor is built for each class because it keeps the writer and delegate between visit
     * and visitEnd.
     */
    @Override
    public final ClassVisitor createVisitor(final ClassVisitor classVisitor, final ClassLoader classLoader) {
        return new JsrInliningClassVisitor(classVisitor, classLoader, ClassReader.EXPAND_FRAMES);
    }
}
