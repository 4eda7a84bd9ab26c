package com.zalviren.shaded.cover.ris.runtime.classmodel;

import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ACC_ANNOTATION;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ACC_INTERFACE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ACC_PRIVATE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ACC_PUBLIC;

/**
 * Holds data for a class that was read from its bytecode, without loading the class.
 */
public final class ClassInfo {
    /**
     * The internal name of the class we are describing, using slashes without the "L;" notation.
     */
    private String name;

    /** The class access flags. */
    public final int access;

    /** Superclass internal name, or null for <code>java/lang/Object</code>. */
    public final String superName;

    /** The internal names of the interfaces that the class directly implements. */
    public final String[] interfaces;

    /**
     * The enclosing class of a nested, local or anonymous class, null for top-level classes.
     */
    public final ClassKey enclosingClass;

    /** For local and anonymous classes, the name and descriptor of the enclosing method. */
    private String enclosingMethod;
    private String enclosingMethodDescriptor;

    /**
     * The simple name of the class as declared in its enclosing class, if any.
     */
    private String nestedClassName;

    /** The access flags from the class's own inner class entry. We need to keep them separate from <code>access</code>. */
    private int innerAccess;

    /** Creates a new object to hold class info. */
    public ClassInfo(String name,
                     int access,
                     String superName,
                     String[] interfaces,
                     ClassKey enclosingClass,
                     String enclosingMethod,
                     String enclosingMethodDescriptor,
                     String nestedClassName,
                     int innerAccess) {
        // If the super is java/lang/Object, just keep the state as null.
        if ("java/lang/Object".equals(superName))
            superName = null;

        // These checks run only with assertions enabled. Callers must pass a non-empty name and a
        // non-null interfaces array, which may be empty.
        assert name != null : "Expected non-null name";
        assert interfaces != null : "Expected non-null superinterfaces";
        assert !name.isEmpty() : "Expected non-empty name";

        // The enclosing method name and descriptor come as a pair. Either of them, or a nested
        // name, requires an enclosing class.
        assert (enclosingMethod == null) == (enclosingMethodDescriptor == null) : "Expected both enclosingMethod and enclosingMethodDescr to be null or neither";
        assert (enclosingMethod == null) || (enclosingClass != null) : "Expected null enclosingMethod or non-null enclosingClass";
        assert (nestedClassName == null) || (enclosingClass != null) : "Expected null nestedClassName or non-null enclosingClass";

        this.name = name;
        this.access = access;
        this.superName = superName;
        this.interfaces = interfaces;
        this.enclosingClass = enclosingClass;
        this.enclosingMethod = enclosingMethod;
        this.enclosingMethodDescriptor = enclosingMethodDescriptor;
        this.nestedClassName = nestedClassName;
        this.innerAccess = innerAccess;
    }

    /** Whether the class was public. */
    public final boolean isPublic() {
        return (access & ACC_PUBLIC) != 0;
    }

    /** Whether the class was private. */
    public final boolean isPrivate() {
        return (access & ACC_PRIVATE) != 0;
    }

    /** Whether the class is an interface. */
    public final boolean isInterface() {
        return (access & ACC_INTERFACE) != 0;
    }

    /** Whether the class was an annotation. */
    public final boolean isAnnotation() {
        return (access & ACC_ANNOTATION) != 0;
    }

    /**
     * A class is top-level exactly when it has no enclosing class.
     */
    public final boolean isTopLevel() {
        return (enclosingClass == null);
    }

    /** Whether the class is a member class: nested, but neither local nor anonymous. */
    public final boolean isMemberClass() {
        // Local and anonymous classes carry an enclosing method, so they are excluded here.
        return (enclosingClass != null) && (enclosingMethod == null);
    }

    /** Whether the inner class was public. */
    public final boolean isNestedPublic() {
        return (innerAccess & ACC_PUBLIC) != 0;
    }

    /**
     * Reads the flags from the inner class entry, which are 0 when there is none. Class file
     * access flags cannot express private, so only this entry can show a private nested class.
     */
    public final boolean isNestedPrivate() {
        return (innerAccess & ACC_PRIVATE) != 0;
    }
}
