package com.zalviren.shaded.cover.ris.runtime.classmodel;

import com.zalviren.cover.ris.runtime.util.ClassResourceReader;

import java.io.Serializable;
import java.util.Objects;

/**
 * This class serves as a key that identifies a unique loader class / class name pair. You should
 * <i>never</i> pass around just strings with the class name since that form is ambiguous.
 */
public final class ClassKey {
    /**
     * The fully qualified class name with slashes, and no "L" or ";" signs.
     */
    public final String internalName;

    /**
     * The class loader of the class.
     */
    public final ClassLoader loader;

    /**
     * Creates a key, moving the loader up to the topmost parent loader that also has the class file.
     */
    public static ClassKey resolve(String internalName, ClassLoader loader) {
        // The Trampoline class of sun.reflect.misc.MethodUtil keeps the given loader.
        if (internalName.equals("sun/reflect/misc/Trampoline") &&
                loader != null &&
                loader.getClass().getName().equals("sun.reflect.misc.MethodUtil"))
            return new ClassKey(internalName, loader);

        // Walk up while the parent loader also has the class file.
        final String bytecodeName = internalName + ".class";
        // The walk stops at the first parent that lacks the class file, or when there is no loader
        // left. For example, a class visible from both the application and platform loaders is
        // keyed to the platform loader.
        ClassLoader current = loader;
        ClassLoader parent;
        // parent is assigned inside the condition, so current advances only when that parent has
        // the file.
        while (current != null && ClassResourceReader.hasResource(parent = current.getParent(), bytecodeName))
            current = parent;
        return new ClassKey(internalName, current);
    }

    /** Create a key for a loaded class. */
    public static ClassKey fromClass(Class<?> clazz) {
        String name = clazz.getName().replace('.', '/');

        // Lambda class names are cut after the sequence number that follows "$$Lambda$".
        int index = name.lastIndexOf("$$Lambda$");
        // Everything after the lambda's sequence number is dropped: "a/Foo$$Lambda$14/123456"
        // becomes "a/Foo$$Lambda$14".
        if (index >= 0) {
            int length = name.length();
            // Skip to the start of the number
            index += "$$Lambda$".length();
            // Skip digits in the number
            while (index < length && Character.isDigit(name.charAt(index)))
                index++;

            name = name.substring(0, index);
        }

        return new ClassKey(name, clazz.getClassLoader());
    }

    private ClassKey(String name, ClassLoader loader) {
        assert (name != null) : "Expected non-null name";
        // Names must be in internal, slash-separated form. Dotted names are rejected when
        // assertions are enabled.
        assert (!name.contains(".")) : "The class name should be in internal format";

        this.internalName = name;
        this.loader = loader;
    }

    @Override
    public final boolean equals(Object other) {
        // Loaders are compared by identity, so the same class name under two loaders gives two
        // distinct keys.
        if (!(other instanceof ClassKey))
            return false;

        final ClassKey otherKey = (ClassKey) other;

        // Loaders are compared by identity.
        return otherKey.internalName.equals(internalName) && (otherKey.loader == loader);
    }

    @Override
    public final String toString() {
        return internalName + "@@" + loader;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(internalName, loader);
    }

    /** The key of {@link Serializable}. */
    public static final ClassKey serializable = ClassKey.fromClass(Serializable.class);
}
