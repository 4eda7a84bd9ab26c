package com.zalviren.cover.classloading.clock;

import com.zalviren.cover.classloading.transform.ClassTransformer;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;

/**
 * ClockTransformer rewrites wall-clock calls in the classes it transforms.
 */
public final class ClockTransformer extends ClassTransformer {

    /** Single static instance. */
    public static final ClockTransformer INSTANCE = new ClockTransformer();

    @Override
    public final ClassVisitor createClassVisitor(
        ClassVisitor visitor,
        ClassLoader loader) {
        // A fresh visitor is created for each class. The loader is not used.
        return new ClockClassVisitor(visitor);
    }
}
