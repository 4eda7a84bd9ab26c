/*
 * Supplies ASM's frame computation with common supertypes taken from a ClassHierarchy model
 * instead of from loaded classes. getCommonSuperClass resolves both internal names to ClassKeys
 * through the given loader. It answers directly when one type is assignable to the other, and
 * returns java/lang/Object when either is an interface. Otherwise it climbs the second type's
 * superclass chain until it finds a class the first is assignable to. Any exception along the way
 * is logged and answered with java/lang/Object.
 */
package com.zalviren.shaded.cover.ris.transform;

import com.zalviren.shaded.cover.ris.runtime.classmodel.ClassHierarchy;
import com.zalviren.shaded.cover.ris.runtime.classmodel.ClassInfo;
import com.zalviren.shaded.cover.ris.runtime.classmodel.ClassKey;
import com.zalviren.shaded.cover.ris.runtime.util.Log;
import com.zalviren.shaded.cover.ris.runtime.util.RuntimeUtil;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassWriter;

public final class CommonSuperClassWriter extends ClassWriter {

    private final ClassLoader loader;
    private final ClassHierarchy hierarchy;

    public CommonSuperClassWriter(final ClassLoader loader, final ClassHierarchy hierarchy, final ClassReader classReader, final int flags) {
        // Passing the reader lets ASM copy its constant pool, and can let it copy methods left
        // unchanged, into the output.
        super(classReader, flags);
        this.loader = loader;
        this.hierarchy = hierarchy;
    }

    @Override
    protected final String getCommonSuperClass(final String type1, final String type2) {
        try {
            final ClassKey class1 = ClassKey.resolve(type1, this.loader);
            final ClassKey class2 = ClassKey.resolve(type2, this.loader);

            // Trivial cases
            if (this.hierarchy.isAssignable(class1, class2)) {
                return class2.internalName;
            } else if (this.hierarchy.isAssignable(class2, class1)) {
                return class1.internalName;
            }

            final ClassInfo info1 = this.hierarchy.getClassInfo(class1);
            final ClassInfo info2 = this.hierarchy.getClassInfo(class2);
            if (info1.isInterface() || info2.isInterface()) {
                // One of them is an interface
                return "java/lang/Object";
            }
            // Neither is an interface and neither is assignable (upcastable)
            ClassInfo current = info2;
            // Example: for ArrayList and LinkedList, LinkedList's chain first gives
            // AbstractSequentialList, which ArrayList is not assignable to, then AbstractList,
            // which it is, so java/util/AbstractList is returned.
            while (current.superName != null) {
                final ClassKey superKey = ClassKey.resolve(current.superName, this.loader);
                if (this.hierarchy.isAssignable(class1, superKey)) {
                    return superKey.internalName;
                }
                current = this.hierarchy.getClassInfo(superKey);
            }
            return "java/lang/Object";
        } catch (final Exception e) {
            Log.warn("guessing jlo as common superclass for '%s' and '%s': %s", RuntimeUtil.toClassName(type1),
                RuntimeUtil.toClassName(type2), e);
            return "java/lang/Object";
        }
    }

    /**
     * The override above does not call this, and any call fails with AssertionError.
     */
    @Override
    protected final ClassLoader getClassLoader() {
        throw new AssertionError("This should be unreachable!");
    }
}
