/*
 * ASM ClassWriter whose getClassLoader returns the loader passed in, so the type lookups it makes
 * while computing frames use that loader.
 */
package com.zalviren.assertion.instrumentation;

import org.objectweb.asm.ClassWriter;

public class ClassWriterWithClassLoader extends ClassWriter {
    private ClassLoader classLoader = null;

    public ClassWriterWithClassLoader(int flags, ClassLoader l) {
        super(flags);
        this.classLoader = l;
    }

    @Override
    protected ClassLoader getClassLoader() {
        return this.classLoader;
    }
}
