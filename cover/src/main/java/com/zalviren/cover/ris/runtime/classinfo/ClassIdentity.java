package com.zalviren.cover.ris.runtime.classinfo;

import com.zalviren.cover.ris.runtime.util.ClassResourceReader;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * This class identifies a class (already loaded or not) by the internal name of the class but also
 * by the ClassLoader the class was loaded by. i.e. a class file for a class named `Foo` loaded by a
 * classloader `A` is different to class file named `Foo` loaded by classloader `B` although they're
 * both named `Foo`.
 */
public final class ClassIdentity {
    public static final ClassIdentity SERIALIZABLE_CLASS;

    /** Internal name of the class aka binary name with '/' instead of '.' */
    public final String internalName;

    /** The ClassLoader the class is attributed to */
    public final @Nullable ClassLoader loader;

    static {
        SERIALIZABLE_CLASS = fromClass(Serializable.class);
    }

    /**
     * Returns the identity of the named class, attributed to the farthest ancestor of the given loader
     * that still provides its class file
     */
    public static ClassIdentity resolve(
            final String internalName, final @Nullable ClassLoader loader) {
        // MethodUtil defines its own Trampoline class
        if (internalName.equals("sun/reflect/misc/Trampoline")
                && loader != null
                && loader.getClass().getName().equals("sun.reflect.misc.MethodUtil")) {
            // Returned without walking parents, so this loader's own Trampoline is not attributed
            // to an ancestor.
            return new ClassIdentity(internalName, loader);
        }
        String resourceName = internalName + ".class";
        ClassLoader self = loader;
        // Climbs while the parent also provides the class file, so a class visible to both a
        // loader and its parent is attributed to the farthest such ancestor. A null loader ends
        // the walk.
        while (self != null && ClassResourceReader.hasResource(self.getParent(), resourceName)) {
            self = self.getParent();
        }
        return new ClassIdentity(internalName, self);
    }

    /** Returns the identity of a loaded class; lambda class names are cut after their number */
    public static ClassIdentity fromClass(final Class<?> clazz) {
        String internalName = clazz.getName().replace('.', '/');
        String copy = internalName;
        String name = internalName;
        // Lambda classes carry a suffix after their number. Keeping only up to the digits turns
        // com/a/Foo$$Lambda$12/0x1f into com/a/Foo$$Lambda$12.
        int anonymousIndex = internalName.lastIndexOf("$$Lambda$");
        if (anonymousIndex >= 0) {
            int length = name.length();
            int cursor = anonymousIndex + "$$Lambda$".length();
            while (cursor < length && Character.isDigit(name.charAt(cursor))) {
                ++cursor;
            }
            copy = name.substring(0, cursor);
        } else {
            copy = name;
        }
        internalName = copy;
        return new ClassIdentity(internalName, clazz.getClassLoader());
    }

    /** hide default constructor. Use the static factory methods instead. */
    private ClassIdentity(final String internalName, final @Nullable ClassLoader loader) {
        assert internalName != null
                : "Expected non-null name";
        assert !internalName.contains(".")
                : "The class name should be in internal format";

        this.internalName = internalName;
        this.loader = loader;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof ClassIdentity)) {
            return false;
        }
        final ClassIdentity o = (ClassIdentity) other;
        // Loaders compare by reference, so equal names from different loaders are distinct
        // identities.
        return o.internalName.equals(internalName) && o.loader == loader;
    }

    @Override
    public String toString() {
        return internalName + "@@" + loader;
    }

    @Override
    public int hashCode() {
        return Objects.hash(internalName, loader);
    }
}
