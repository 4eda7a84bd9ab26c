package com.zalviren.cover.classloading.clock;

import com.zalviren.cover.classloading.transform.MethodRewritingVisitor;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;

/**
 * ASM visitor for finding calls to the wall-clock. Instances of this class are
 * given ASM {@link MethodVisitor}s for every method in the visited class, along
 * with transformers for targeted uses.
 * 
 */
public final class ClockClassVisitor extends MethodRewritingVisitor {

    /**
     * Instantiate the visitor class.
     * 
     * @param classVisitor
     *                the next {@link ClassVisitor} in the chain
     */
    public ClockClassVisitor(ClassVisitor classVisitor) {
        super(classVisitor);
    }

    @Override
    protected final MethodVisitor wrapMethodVisitor(
        int access,
        String owner,
        String name,
        String desc,
        String signature,
        String[] exceptions,
        MethodVisitor mv) {
        // Owners are internal names, so the prefix uses slashes. Methods of classes under
        // sun/util/logging/ are passed through without clock rewriting.
        if (!owner.startsWith("sun/util/logging/")) {
            mv = new ClockMethodVisitor(owner, access, name, desc, mv);
        }
        return mv;
    }

}
