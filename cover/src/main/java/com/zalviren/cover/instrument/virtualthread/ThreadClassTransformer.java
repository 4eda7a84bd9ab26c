/*
 * Picks out java.lang.Thread for instrumentation and supplies the visitor that rewrites it.
 * appliesTo accepts a class only when its internal name equals threadClassName, createVisitor
 * wraps the given visitor in a VirtualThreadClassVisitor, and getTargetClasses reports Thread as
 * the single target class.
 */
package com.zalviren.cover.instrument.virtualthread;

import com.zalviren.cover.commons.reflect.TypeNames;
import com.zalviren.cover.classloading.InstrumentationStep;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;

import java.util.Collections;
import java.util.List;

public final class ThreadClassTransformer implements InstrumentationStep {
    /**
     * Singleton instance.
     */
    public static final InstrumentationStep INSTANCE = new ThreadClassTransformer();

    /**
     * Internal binary name of the Thread class we are changing.
     */
    public static final String threadClassName = TypeNames.dotsToSlashes(Thread.class.getName());

    @Override
    public final boolean appliesTo(final ClassLoader classLoader,
                             final String internalName,
                             final Class<?> redefinedClass) {
        // The class loader and redefinedClass are ignored, so a Thread class from any loader
        // qualifies as long as the name matches exactly.
        return threadClassName.equals(internalName);
    }

    @Override
    public final ClassVisitor createVisitor(final ClassVisitor classVisitor, final ClassLoader classLoader) {
        return new VirtualThreadClassVisitor(classVisitor);
    }

    @Override
    public final List<Class<?>> getTargetClasses() {
        return Collections.<Class<?>>singletonList(Thread.class);
    }
}
