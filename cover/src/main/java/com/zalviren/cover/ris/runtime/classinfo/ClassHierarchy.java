package com.zalviren.cover.ris.runtime.classinfo;

import static com.zalviren.shaded.org.objectweb.asm.ClassReader.SKIP_CODE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ASM9;

import com.zalviren.cover.ris.runtime.util.ClassResourceReader;
import com.zalviren.cover.ris.runtime.util.ObjectList;
import com.zalviren.cover.ris.runtime.util.ObjectMap;
import com.zalviren.cover.ris.runtime.util.ObjectSet;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Caches class-level bytecode information and provides methods to inspect the class-type
 * relationship between classes.
 */
public final class ClassHierarchy implements AutoCloseable {
    /** caches the info of every loaded type */
    private final ObjectMap<ClassIdentity, ClassInfo> classInfoCache = new ObjectMap<>();

    private final ClassResourceReader resourceFinder = new ClassResourceReader();

    /**
     * Registers (and builds) the information of a class with known bytes (as opposed to loading and
     * building information from the class resources).
     */
    public ClassIdentity registerClass(final byte[] bytes, final @Nullable ClassLoader loader) {
        final ClassReader reader = new ClassReader(bytes);
        // resolve may attribute these bytes to an ancestor of loader. If that identity already has
        // cached info, the given bytes are not read again.
        final ClassIdentity identifier = ClassIdentity.resolve(reader.getClassName(), loader);
        classInfoCache.computeIfAbsent(identifier, key -> buildInfo(key, reader));
        return identifier;
    }

    /** Returns the ClassInfo for the given identifier */
    public ClassInfo infoOf(final ClassIdentity classIdentifier) {
        return classInfoCache.computeIfAbsent(classIdentifier, this::readInfo);
    }

    private ClassInfo readInfo(final ClassIdentity classIdentity) {
        return buildInfo(classIdentity, resourceFinder.readClass(classIdentity.loader, classIdentity.internalName));
    }

    private static ClassInfo buildInfo(final ClassIdentity classIdentity, final ClassReader reader) {
        assert classIdentity.internalName.equals(reader.getClassName())
                : String.format(
                "Expected class name to be %s but got %s",
                reader.getClassName(), classIdentity.internalName);

        final ClassInfoVisitor visitor = new ClassInfoVisitor(classIdentity.internalName, ASM9);
        // SKIP_CODE: only the header, inner-class and enclosing-method data are needed, so method
        // bodies are not parsed.
        reader.accept(visitor, SKIP_CODE);

        // A named nested class listed without an outer class gets a placeholder enclosing method
        if (visitor.nestedClassName != null && visitor.outerClassName == null) {
            assert visitor.enclosingMethodName == null
                    : "Expected null method name";
            // The placeholder gives a non-null enclosing class, as the ClassInfo asserts require,
            // and makes ClassInfo.isMemberClass return false.
            visitor.outerClassName = "java/lang/Object";
            visitor.enclosingMethodName = "toString";
            visitor.enclosingMethodDescriptor = "()Ljava/lang/String;";
        }

        ClassIdentity enclosingClass = null;
        if (visitor.outerClassName != null) {
            // The outer class is resolved starting from the nested class's own loader.
            enclosingClass = ClassIdentity.resolve(visitor.outerClassName, classIdentity.loader);
        }

        return new ClassInfo(
                classIdentity.internalName,
                reader.getAccess(),
                reader.getSuperName(),
                reader.getInterfaces(),
                enclosingClass,
                visitor.enclosingMethodName,
                visitor.enclosingMethodDescriptor,
                visitor.nestedClassName,
                visitor.innerAccessFlags);
    }

    /** Returns the superclasses of the class, nearest first, without `java/lang/Object` */
    public ClassIdentity[] superclasses(final ClassIdentity classIdentifier) {
        ClassIdentity childIdentifier = classIdentifier;
        ObjectList<ClassIdentity> result = new ObjectList<>();
        ClassInfo classInfo;
        // Ends when superName is null, which ClassInfo also uses for java/lang/Object. Each
        // superclass is resolved from its subclass's loader. For example, ArrayList yields
        // AbstractList, then AbstractCollection.
        while ((classInfo = infoOf(childIdentifier)).superName != null) {
            childIdentifier = ClassIdentity.resolve(classInfo.superName, childIdentifier.loader);
            result.add(childIdentifier);
        }
        return result.toArray(new ClassIdentity[0]);
    }

    /** Returns the interfaces of the class and, transitively, their superinterfaces */
    public ObjectSet<ClassIdentity> allSupertypes(final ClassIdentity sub) {
        // Breadth-first over interfaces: stack is read as a queue through index, and seen keeps
        // each interface once, so diamond-shaped hierarchies terminate. Superclasses are not
        // walked, and every name resolves against sub's loader. A class with no interfaces yields
        // an empty set.
        ObjectList<ClassIdentity> stack = new ObjectList<>();
        ObjectSet<ClassIdentity> seen = new ObjectSet<>();
        ClassIdentity current = sub;
        ClassLoader loader = current.loader;
        int index = 0;

        do {
            ClassInfo info = infoOf(current);
            for (String interfaceName : info.interfaces) {
                ClassIdentity iface = ClassIdentity.resolve(interfaceName, loader);
                if (!seen.contains(iface)) {
                    seen.add(iface);
                    stack.add(iface);
                }
            }
            if (index >= stack.size()) {
                return seen;
            }
            current = stack.get(index);
            ++index;
        } while (true);
    }

    public boolean isSubtypeOf(final ClassIdentity sub, final ClassIdentity sup) {
        if (sub.equals(sup) || sup.internalName.equals("java/lang/Object")) {
            // universal return
            return true;
        }
        // An interface is reached only through the interfaces of sub or of its superclasses; a
        // class only through the superclass chain.
        if (infoOf(sup).isInterface()) {
            // if sup is an interface; look for it in the supertypes
            if (allSupertypes(sub).contains(sup)) {
                return true;
            }
            // look for it in the supertypes of sub's superclasses
            for (final ClassIdentity sc : superclasses(sub)) {
                if (allSupertypes(sc).contains(sup)) {
                    return true;
                }
            }
            return false;
        }
        // look it up in sub's superclasses
        for (final ClassIdentity sc : superclasses(sub)) {
            if (sc.equals(sup)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This is a prefix match on internal names, so names with dots never match.
     */
    public static boolean isJdkClass(final String classname) {
        return classname.startsWith("com/oracle/")
                || classname.startsWith("com/sun/")
                || classname.startsWith("java/")
                || classname.startsWith("javax/")
                || classname.startsWith("jdk/")
                || classname.startsWith("sun/");
    }

    public static boolean isProxyClass(final String classname) {
        // com/sun/proxy/ must be a prefix; jdk/proxy may appear anywhere, as in
        // jdk/proxy1/$Proxy3.
        return classname.startsWith("com/sun/proxy/") || classname.contains("jdk/proxy");
    }

    @Override
    public void close() throws IOException {
        resourceFinder.close();
    }

    /**
     * A ClassVisitor that visits a class stream and saves information not available from the
     * {@link ClassReader} alone.
     */
    private static final class ClassInfoVisitor extends ClassVisitor {
        /** The name of class whose info must be read */
        private final String targetName;

        /** internal class name of the outer class or null for top-level classes */
        public @Nullable String outerClassName = null;

        /** simple name of the class or null for anonymous classes */
        public @Nullable String nestedClassName = null;

        /** enclosing method name or null if there is none */
        public @Nullable String enclosingMethodName = null;

        /** internal method descriptor of the enclosing method or null if there is none */
        public @Nullable String enclosingMethodDescriptor = null;

        /** access flags of inner class */
        public int innerAccessFlags = 0;

        /** ctor */
        public ClassInfoVisitor(final String targetName, final int api) {
            super(ASM9);
            this.targetName = targetName;
        }

        @Override
        public void visitInnerClass(
                final String name,
                final @Nullable String outerName,
                final @Nullable String innerName,
                final int access) {

            // only the entry describing the target class itself is of interest
            if (!targetName.equals(name)) {
                return;
            }
            // Classes list every inner class they reference, so entries for other classes were
            // skipped above. outerName is null for local and anonymous entries, which keeps the
            // value set by visitOuterClass, since ASM reports that first.
            if (outerName != null) {
                assert outerClassName == null
                        || outerName.equals(outerClassName)
                        : String.format(
                        "Expected null outerclass name or equals to %s but it is %s",
                        outerName, outerClassName);
                outerClassName = outerName;
            }
            // innerName is null for anonymous classes.
            nestedClassName = innerName;
            innerAccessFlags = access;
        }

        @Override
        public void visitOuterClass(
                final String owner, final @Nullable String name, final @Nullable String desc) {
            // Remember the enclosing class and the enclosing method's name and descriptor
            outerClassName = owner;
            enclosingMethodName = name; // maybe null
            enclosingMethodDescriptor = desc; // maybe null
        }
    }
}
