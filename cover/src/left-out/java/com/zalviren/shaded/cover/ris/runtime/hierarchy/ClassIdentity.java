package com.zalviren.shaded.cover.ris.runtime.hierarchy;

import com.zalviren.shaded.cover.ris.runtime.util.ClassLoaders;

import java.io.Serializable;
import java.util.Objects;

/**
 * A reference to a class, by fully-qualified name and class loader.
 *
 * This class does not reference a Class object so it can be used to refer to classes not loaded in the runtime.
 */
public final class ClassIdentity {
    /**
     * The class name in internal format ("/").
     */
    public final String internalName;
    /**
     * The class loader, null for the bootstrap class loader.
     */
    public final ClassLoader loader;

    /**
     * The loader is normalized to the topmost ancestor that can find the class file. This lets the
     * same class, named through a child loader or through its parent, give equal identities.
     */
    public static ClassIdentity fromNameAndLoader(String name, ClassLoader loader) {
        // special case: MethodUtil defines its own Trampoline class
        if (name.equals("sun/reflect/misc/Trampoline")
                && loader != null
                && loader.getClass().getName().equals("sun.reflect.misc.MethodUtil")) {
            // This skips the parent walk, which could otherwise resolve the name to a class file
            // visible to an ancestor loader.
            return new ClassIdentity(name, loader);
        }

        final String resource = name + ".class";

        // walk up to the topmost loader that can still find the class file; null stands for the bootstrap loader
        while (loader != null && ClassLoaders.exists(loader.getParent(), resource)) {
            loader = loader.getParent();
        }

        return new ClassIdentity(name, loader);
    }

    public static final ClassIdentity SERIALIZABLE = ClassIdentity.fromClass(Serializable.class);

    public static ClassIdentity fromClass(Class<?> c) {
        String name = c.getName().replace('.', '/');
        String identity = name;
        final int lambda;
        // normalize lambda names of the form com/example/Main$$Lambda$1 or com/example/Main$$Lambda$1/0x000000080000ecc0
        if ((lambda = name.lastIndexOf("$$Lambda$")) >= 0) {
            int i, l;
            // The offset 9 is the length of "$$Lambda$". For example,
            // "com/example/Main$$Lambda$1/0x000000080000ecc0" is cut right after the digits,
            // giving "com/example/Main$$Lambda$1".
            i = lambda + 9;
            l = name.length();
            while (i < l && Character.isDigit(name.charAt(i))) i += 1;
            identity = name.substring(0, i);
        }
        // This uses the class's own loader without the parent walk that fromNameAndLoader applies.
        return new ClassIdentity(identity, c.getClassLoader());
    }

    /**
     * Builds a class reference.
     *
     * @param internalName class fully qualified name in internal format ("/")
     * @param loader       class loader, can be null for the bootstrap class loader
     */
    private ClassIdentity(String internalName, ClassLoader loader) {
        assert internalName != null;
        // Names must use '/' as separator. A suffix such as "/0x..." passes this check.
        assert !internalName.contains(".") : "The class name should be in internal format";
        this.internalName = internalName;
        this.loader = loader;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ClassIdentity)) {
            return false;
        }
        ClassIdentity that = (ClassIdentity) obj;
        // Loaders are compared by reference, and a null (bootstrap) loader matches only null.
        return that.internalName.equals(this.internalName)
                && that.loader == this.loader;
    }

    @Override
    public final String toString() {
        return internalName + "@@" + loader;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(internalName, loader);
    }
}
