package com.zalviren.shaded.cover.ris.runtime.classmodel;

import com.zalviren.cover.ris.runtime.util.ClassResourceReader;
import com.zalviren.cover.ris.runtime.util.ObjectList;
import com.zalviren.shaded.cover.ris.runtime.util.ArrayStack;
import com.zalviren.shaded.cover.ris.runtime.util.CustomHashMap;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

import java.io.IOException;

/**
 * Reads class hierarchy information from class files without loading the classes. It allows walking up class
 * hierarchies, finding all interfaces of a class and checking whether one type is assignable to another.
 */
public final class ClassHierarchy implements AutoCloseable {
    /**
     * The keys are ClassLoader / class name pairs that identify a given class. Class files are read using ASM
     * if the class is not in the cache.
     */
    private final CustomHashMap<ClassKey, ClassInfo> classInfoCache = new CustomHashMap<>();

    /** Reads class files from class loaders. */
    private final ClassResourceReader classFileReader = new ClassResourceReader();

    /**
     * Registers the class in the given bytes, if it is not known yet, and returns its key.
     */
    public final ClassKey registerClass(byte[] sourceCode, ClassLoader loader) {
        ClassReader classReader = new ClassReader(sourceCode);
        ClassKey classKey = ClassKey.resolve(classReader.getClassName(), loader);
        // Bytes given here are parsed only if the key is not cached yet. Otherwise the cached info
        // is kept and the bytes are ignored.
        classInfoCache.computeIfAbsent(classKey, key -> readClassInfo(key, classReader));
        return classKey;
    }

    /** Returns the info of a class, reading its class file on first use. */
    public final ClassInfo getClassInfo(ClassKey classKey) {
        // Each key is read at most once per hierarchy, and later calls reuse the cached info.
        return classInfoCache.computeIfAbsent(classKey, this::loadClassInfo);
    }

    /** Loads a class information from the class file. */
    private ClassInfo loadClassInfo(ClassKey classKey) {
        ClassReader classReader = classFileReader.readClass(classKey.loader, classKey.internalName);
        return readClassInfo(classKey, classReader);
    }

    /** Read by adapting ASM listeners. */
    private static ClassInfo readClassInfo(ClassKey classKey, ClassReader cr) {
        assert classKey.internalName.equals(cr.getClassName()) : String.format("Expected class name to be %s but got %s", cr.getClassName(), classKey.internalName);

        // The visitor collects the outer and inner class attributes.
        final ClassInfoVisitor visitor = new ClassInfoVisitor(classKey.internalName, Opcodes.ASM9);

        // Only class-level attributes are needed, so method bodies are skipped.
        cr.accept(visitor, ClassReader.SKIP_CODE);

        // Without an outer class name, java.lang.Object.toString() is taken as the enclosing method.
        if ((visitor.innerName != null) && (visitor.outerClassName == null)) {
            // Filling in an outer class keeps the ClassInfo rule that a nested name always has an
            // enclosing class.
            assert visitor.enclosingMethodName == null : "Expected null method name";
            visitor.outerClassName = "java/lang/Object";
            visitor.enclosingMethodName = "toString";
            visitor.enclosingMethodDescriptor = "()Ljava/lang/String;";
        }

        // The enclosing class is resolved against the loader of this class.
        final ClassKey enclosingClass;
        if (visitor.outerClassName == null) {
            enclosingClass = null;
        } else {
            // Resolving through this class's loader may place the enclosing class in a parent
            // loader.
            enclosingClass = ClassKey.resolve(visitor.outerClassName, classKey.loader);
        }

        return new ClassInfo(classKey.internalName, cr.getAccess(), cr.getSuperName(), cr.getInterfaces(),
                enclosingClass, visitor.enclosingMethodName, visitor.enclosingMethodDescriptor, visitor.innerName,
                visitor.innerAccess);
    }

    /** Gets the inheritance hierarchy in ascending order. */
    public final ClassKey[] getSuperclasses(ClassKey classKey) {
        ArrayStack<ClassKey> supers = new ArrayStack<>();
        ClassInfo classInfo;
        // The walk ends at a class whose superName is null, which is java/lang/Object or a direct
        // subclass of it. Object itself is never returned. For ArrayList the result is
        // [AbstractList, AbstractCollection]. For an interface the result is empty.
        while ((classInfo = getClassInfo(classKey)).superName != null) {
            // Resolve the superclass from the loader of the current class
            classKey = ClassKey.resolve(classInfo.superName, classKey.loader);
            supers.push(classKey);
        }
        return supers.toArray(new ClassKey[0]);
    }

    /** Gets the interfaces of the class and, transitively, their superinterfaces; superclasses are not walked. */
    public final ObjectList<ClassKey> getAllInterfaces(ClassKey classKey) {
        // The stack is used as an indexable queue: the interface at index i is visited in
        // iteration i + 1.
        final ArrayStack<ClassKey> queue = new ArrayStack<>();
        final ObjectList<ClassKey> allInterfaces = new ObjectList<>();
        // Every interface is resolved against the starting class's loader, not against the loader
        // of the interface that declares it.
        final ClassLoader loader = classKey.loader;

        // Walk over the class and then each queued interface in turn.
        for (int i = 0; ; i++) {
            ClassInfo ci = getClassInfo(classKey);

            // Add interfaces not seen yet, in declaration order, and queue them.
            for (String interfaceName : ci.interfaces) {
                ClassKey iface = ClassKey.resolve(interfaceName, loader);
                // The contains check keeps each interface once, which also ends the walk when
                // superinterfaces repeat. It is a linear scan.
                if (!allInterfaces.contains(iface)) {
                    allInterfaces.add(iface);
                    queue.push(iface);
                }
            }

            // The walk is breadth-first and ends once every queued interface has been visited.
            if (i >= queue.size())
                return allInterfaces;

            classKey = queue.get(i);
        }
    }

    /**
     * Returns whether a type is assignable to another type, going by its superclasses and interfaces.
     */
    public final boolean isAssignable(ClassKey type, ClassKey asType) {
        // Take easy outs. All types are assignable to java/lang/Object.
        if (type.equals(asType) || asType.internalName.equals("java/lang/Object"))
            return true;

        // The target type is an interface: check the interfaces of the type and of its superclasses.
        if (getClassInfo(asType).isInterface()) {
            // Is the interface implemented by the type itself?
            if (getAllInterfaces(type).contains(asType))
                return true;

            // Is the interface inherited by superclass?
            for (ClassKey superClass : getSuperclasses(type))
                if (getAllInterfaces(superClass).contains(asType))
                    return true;

            // Resolving asType as an interface reads its class file. Superclass interfaces are
            // walked separately because getAllInterfaces does not follow superclasses.
            return false;
        }

        // Not interface, must be object subtype. This is just a name check up the hierarchy.
        for (ClassKey superClass : getSuperclasses(type))
            if (superClass.equals(asType))
                return true;

        // For class targets only the superclass chain is compared. Equality with the type itself
        // was handled at the top.
        return false;
    }

    /** Whether the class belongs to the JDK, judged by its package prefix. */
    public static boolean isJdkClass(String internalName) {
        return internalName.startsWith("com/oracle/") ||
                internalName.startsWith("com/sun/") ||
                internalName.startsWith("java/") ||
                internalName.startsWith("javax/") ||
                internalName.startsWith("jdk/") ||
                internalName.startsWith("sun/");
    }

    /** Whether the class is a proxy. */
    public static boolean isProxyClass(String internalName) {
        // "jdk/proxy" may appear anywhere in the name, not just at its start.
        return internalName.startsWith("com/sun/proxy/") || internalName.contains("jdk/proxy");
    }

    /** Closes the class file reader. */
    @Override
    public final void close() throws IOException {
        classFileReader.close();
    }


    private static final class ClassInfoVisitor extends ClassVisitor {
        private final String internalName;

        // The name of the outer class, the enclosing method, if any, and the name of this class
        // as a member of the enclosing class.
        public String outerClassName = null;
        public String innerName = null;
        public String enclosingMethodName = null;
        public String enclosingMethodDescriptor = null;

        /** The access flags from the inner class entry of this class; 0 if there is none. */
        public int innerAccess = 0;


        public ClassInfoVisitor(String internalName, int api) {
            super(Opcodes.ASM9);

            this.internalName = internalName;
        }

        @Override
        public final void visitInnerClass(String name, String outerName, String innerName, int access) {
            // Only the entry that describes our own class is used.
            if (!internalName.equals(name))
                return;

            // outerName is null for local and anonymous classes. Their outer class comes from
            // visitOuterClass, which ASM calls before visitInnerClass, so the assertion checks
            // that the two agree.
            if (outerName != null) {
                assert (this.outerClassName == null) || outerName.equals(this.outerClassName) : String.format("Expected null outerclass name or equals to %s but it is %s", outerName, this.outerClassName);

                this.outerClassName = outerName;
            }

            this.innerName = innerName;
            this.innerAccess = access;
        }

        @Override
        public final void visitOuterClass(String name, String methodName, String descriptor) {
            // Method name and descriptor are null when the class is enclosed by a class rather
            // than a method.
            outerClassName = name;
            enclosingMethodName = methodName;
            enclosingMethodDescriptor = descriptor;
        }
    }
}
