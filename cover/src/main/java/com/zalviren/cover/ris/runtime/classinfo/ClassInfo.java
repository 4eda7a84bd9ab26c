package com.zalviren.cover.ris.runtime.classinfo;

import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ACC_ANNOTATION;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ACC_INTERFACE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ACC_PRIVATE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ACC_PUBLIC;

import javax.annotation.Nullable;

/**
 * General information about a class read from its class file. Some of the fields may be null,
 * depending on the kind of class.
 */
public final class ClassInfo {
    /** Class bytecode name in internal format */
    private String internalName;

    /**
     * access bitmask
     * @see java.lang.reflect.Modifier
     * @see com.zalviren.shaded.org.objectweb.asm.Opcodes ACC_* constants
     */
    public final int accessFlags;

    /** bytecode name of the super class or null if the super class is `java.lang.Object` or there is none */
    public final @Nullable String superName;

    /** bytecode names of the super interfaces */
    public final String[] interfaces;

    /**
     * Class the receiver is declared in if the receiver is a local, anonymous or nested class.
     * <p>For a top level class, the enclosingClass is null.
     */
    public final @Nullable ClassIdentity enclosingClass;

    /** method enclosing the class (if any) */
    private @Nullable String enclosingMethodName;

    /** internal descriptor of enclosingMethodName */
    private @Nullable String enclosingMethodDescriptor;

    /** simple name of the inner class as declared, or null for anonymous or top level classes */
    private @Nullable String nestedClassName;

    /**
     * The access modifier flags of the inner class. In particular, for a nested class this is the
     * access modifier the user declared the class with.
     */
    private @Nullable int innerAccessFlags;

    /** Constructor called by the {@link ClassHierarchy} class. */
    public ClassInfo(
            final String internalName,
            final int accessFlags,
            final @Nullable String superName,
            final String[] interfaces,
            final @Nullable ClassIdentity enclosingClass,
            final @Nullable String enclosingMethodName,
            final @Nullable String enclosingMethodDescriptor,
            final @Nullable String nestedClassName,
            final int innerAccessFlags) {
        String ssuper;
        // Object as superclass is stored as null, so superName == null covers both Object and no
        // superclass at all. ClassHierarchy.superclasses stops on null, so Object never appears in
        // its result.
        ssuper = "java/lang/Object".equals(superName) ? null : superName;
        assert internalName != null
                : "Expected non-null name";
        assert interfaces != null
                : "Expected non-null superinterfaces";
        assert !internalName.isEmpty()
                : "Expected non-empty name";
        // Enclosing method name and descriptor come together from one outer-class record. Any
        // enclosing method or nested name requires an enclosing class.
        assert (enclosingMethodName == null) == (enclosingMethodDescriptor == null)
                : "Expected both enclosingMethod and enclosingMethodDescr to be null or neither";
        assert enclosingMethodName == null || enclosingClass != null
                : "Expected null enclosingMethod or non-null enclosingClass";
        assert nestedClassName == null || enclosingClass != null
                : "Expected null nestedClassName or non-null enclosingClass";

        this.internalName = internalName;
        this.accessFlags = accessFlags;
        this.superName = ssuper;
        this.interfaces = interfaces;
        this.enclosingClass = enclosingClass;
        this.enclosingMethodName = enclosingMethodName;
        this.enclosingMethodDescriptor = enclosingMethodDescriptor;
        this.nestedClassName = nestedClassName;
        this.innerAccessFlags = innerAccessFlags;
    }

    /**
     * These are class-file flags. A nested class declared private or protected shows its declared
     * modifier only in innerAccessFlags.
     */
    public boolean isPublic() {
        return (accessFlags & ACC_PUBLIC) != 0;
    }

    public boolean isPrivate() {
        return (accessFlags & ACC_PRIVATE) != 0;
    }

    public boolean isInterface() {
        return (accessFlags & ACC_INTERFACE) != 0;
    }

    public boolean isAnnotation() {
        return (accessFlags & ACC_ANNOTATION) != 0;
    }

    public boolean isTopLevel() {
        return enclosingClass == null;
    }

    /**
     * A member class has an enclosing class but no enclosing method; local and anonymous classes
     * have one. ClassHierarchy gives named nested classes without an outer class a placeholder
     * method, so they don't count here.
     */
    public boolean isMemberClass() {
        return enclosingClass != null && enclosingMethodName == null;
    }

    /**
     * innerAccessFlags is 0 when the class has no inner-class entry for itself, so both nested
     * checks return false for top-level classes.
     */
    public boolean isPublicNested() {
        return ((innerAccessFlags & ACC_PUBLIC) != 0);
    }

    public boolean isPrivateNested() {
        return ((innerAccessFlags & ACC_PRIVATE) != 0);
    }
}
