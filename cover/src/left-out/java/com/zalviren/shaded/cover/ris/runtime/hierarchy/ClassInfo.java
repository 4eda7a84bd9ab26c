package com.zalviren.shaded.cover.ris.runtime.hierarchy;

import com.zalviren.shaded.cover.ris.runtime.util.KeyedMap;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.InnerClassNode;

/**
 * A summary of the information we've gathered for a single class, in a compact form.
 */
public final class ClassInfo {

    /**
     * See {@link com.zalviren.shaded.org.objectweb.asm.ClassReader#getAccess()}.
     */
    public final int access;

    /**
     * See {@link com.zalviren.shaded.org.objectweb.asm.ClassReader#getSuperName()}.
     */
    public final String superName;

    /**
     * See {@link com.zalviren.shaded.org.objectweb.asm.ClassReader#getInterfaces()}.
     */
    public final String[] interfaces;

    /**
     * The {@link InnerClassNode}s of this class, keyed by name.
     */
    public final KeyedMap<String, InnerClassNode> innerClasses;

    /**
     * A superName of "java/lang/Object" is stored as null. Interfaces and direct subclasses of
     * Object therefore report no superclass, and a null superName ends superclass walks.
     */
    public ClassInfo(String selfName, int access, String superName, String[] interfaces,
            KeyedMap<String, InnerClassNode> innerClasses) {
        // identify Object after getting value from ASM, never return "java/lang/Object" outside this class
        if ("java/lang/Object".equals(superName)) {
            superName = null;
        }
        // These checks run only with assertions enabled. Otherwise a null or empty name is not
        // rejected here.
        assert selfName != null;
        assert interfaces != null;
        assert !selfName.isEmpty();
        this.access = access;
        this.superName = superName; // possibly null
        this.interfaces = interfaces;
        this.innerClasses = innerClasses;
    }

    /**
     * These test the raw ASM access flags taken from the class file header.
     */
    public final boolean isInterface() {
        return (access & Opcodes.ACC_INTERFACE) != 0;
    }

    public final boolean isAnnotation() {
        return (access & Opcodes.ACC_ANNOTATION) != 0;
    }
}
