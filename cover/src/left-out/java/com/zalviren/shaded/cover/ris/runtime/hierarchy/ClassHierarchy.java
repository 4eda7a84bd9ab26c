/*
 * Caches class header summaries keyed by class name and normalized loader. The cache is filled
 * either from bytecode given to registerClass or, lazily, by reading the class file through its
 * loader. The superclass walk, the interface walk and the subtype test are all built on info, so
 * each step may read and cache another class.
 */
package com.zalviren.shaded.cover.ris.runtime.hierarchy;

import com.zalviren.shaded.cover.ris.runtime.util.ClassLoaders;
import com.zalviren.shaded.cover.ris.runtime.util.KeyedMap;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.InnerClassNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides access to summary information about classes that the agent is aware of.
 */
public final class ClassHierarchy {

    private final KeyedMap<ClassIdentity, ClassInfo> infoCache = new KeyedMap<>();

    /**
     * Registers class bytecode, so that {@link #info} need not read the class from its loader.
     * See also {@link ClassInfo} for the information we collect.
     */
    public final ClassIdentity registerClass(byte[] bytecode, ClassLoader loader) {
        ClassReader reader = new ClassReader(bytecode);
        String className = reader.getClassName();
        ClassIdentity id = ClassIdentity.fromNameAndLoader(className, loader);
        // If an entry is already cached for this identity, it is kept and these bytes are not
        // used. The returned id carries the normalized loader, which may be a parent of loader.
        infoCache.computeIfAbsent(id, (x) -> readInfo(x, reader));
        return id;
    }

    public final ClassInfo info(ClassIdentity id) {
        // The first lookup of an unregistered class reads its bytes through
        // ClassLoaders.readClass; later lookups reuse the cached ClassInfo.
        return infoCache.computeIfAbsent(id, this::loadInfo);
    }

    private ClassInfo loadInfo(ClassIdentity id) {
        return readInfo(id, ClassLoaders.readClass(id.loader, id.internalName));
    }

    public final ClassIdentity[] superClasses(ClassIdentity id) {
        ClassInfo info;
        List<ClassIdentity> result = new ArrayList<>();
        // ClassInfo stores null in place of java/lang/Object, so the loop stops there and Object
        // never appears in the result. For C extends B extends Object, the result is [B].
        while ((info = info(id)).superName != null) {
            // Each superclass is resolved against the loader of the class below it in the chain.
            id = ClassIdentity.fromNameAndLoader(info.superName, id.loader);
            result.add(id);
        }
        return result.toArray(new ClassIdentity[0]);
    }

    public final Set<ClassIdentity> allInterfaces(ClassIdentity id) {
        ClassInfo info;
        int i = 0;
        List<ClassIdentity> queue = new ArrayList<>();
        Set<ClassIdentity> result = new LinkedHashSet<>();
        ClassLoader loader = id.loader;
        // A breadth-first walk: the first pass reads the start class's own interfaces, and later
        // passes read each queued interface in turn. Interfaces of superclasses are not collected
        // here.
        while (true) {
            info = info(id);
            for (String itfName : info.interfaces) {
                ClassIdentity itf = ClassIdentity.fromNameAndLoader(itfName, loader);
                // Interfaces already seen are skipped, so a diamond queues each interface once and
                // the queue runs out.
                if (!result.contains(itf)) {
                    queue.add(itf);
                    result.add(itf);
                }
            }
            if (i < queue.size()) {
                id = queue.get(i);
                i += 1;
            } else {
                break;
            }
        }
        return result;
    }

    public final boolean isSubtype(ClassIdentity subclass, ClassIdentity superclass) {
        // Every type, interfaces included, counts as a subtype of itself and of Object.
        if (subclass.equals(superclass) || superclass.internalName.equals("java/lang/Object")) {
            return true;
        }
        // allInterfaces alone misses interfaces inherited through superclasses, so each
        // superclass's interfaces are searched as well.
        if (info(superclass).isInterface()) {
            if (allInterfaces(subclass).contains(superclass)) {
                return true;
            }
            for (ClassIdentity supercls : superClasses(subclass)) {
                if (allInterfaces(supercls).contains(superclass)) {
                    return true;
                }
            }
            return false;
        } else {
            // For a class target, only the superclass chain can match.
            for (ClassIdentity supercls : superClasses(subclass)) {
                if (supercls.equals(superclass)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static boolean isPlatformClass(String internalName) {
        // classes in Java runtime packages and in a few packages provided directly by the JVM
        return (internalName.startsWith("com/oracle/")
                || internalName.startsWith("com/sun/")
                || internalName.startsWith("java/")
                || internalName.startsWith("javax/")
                || internalName.startsWith("jdk/")
                || internalName.startsWith("sun/"));
    }

    public static boolean isProxyClass(String internalName) {
        return internalName.startsWith("com/sun/proxy/");
    }

    private static ClassInfo readInfo(ClassIdentity self, ClassReader reader) {
        assert self.internalName.equals(reader.getClassName());
        InnerClassCollector collector;
        // method bodies are not needed, only the class header and inner class entries
        collector = new InnerClassCollector(Opcodes.ASM9);
        // SKIP_CODE still delivers visitInnerClass calls, and those, with the header, are all
        // readInfo needs.
        reader.accept(collector, ClassReader.SKIP_CODE);
        return new ClassInfo(self.internalName, reader.getAccess(), reader.getSuperName(), reader.getInterfaces(),
                collector.innerClasses);
    }

    static final class InnerClassCollector extends ClassVisitor {

        /**
         * Keyed by each entry's inner class name, so a repeated name keeps the last entry visited.
         */
        public KeyedMap<String, InnerClassNode> innerClasses;

        public InnerClassCollector(int api) {
            super(Opcodes.ASM9);
            innerClasses = new KeyedMap<>();
        }

        @Override
        public final void visitInnerClass(String name, String outerName, String innerName, int access) {
            assert name != null;
            InnerClassNode node = new InnerClassNode(name, outerName, innerName, access);
            innerClasses.put(name, node);
        }
    }
}
