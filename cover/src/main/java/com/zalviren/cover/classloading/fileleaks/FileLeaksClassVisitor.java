package com.zalviren.cover.classloading.fileleaks;

import com.zalviren.cover.agent.FileLeaksRuntime;
import com.zalviren.cover.classloading.transform.MethodRewritingVisitor;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;

/**
 * ASM visitor for finding resource leaks associated with open/close calls.
 * Instances of this class are given ASM {@link MethodVisitor}s 
 * for every method in the visited class, along with transformers for 
 * targeted uses.
 * 
 */
public final class FileLeaksClassVisitor extends MethodRewritingVisitor {

    /**
     * Internal form, for example "a.b.C" becomes "a/b/C", as the injected INVOKESTATIC calls
     * require.
     */
    public static final String RUNTIME_CLASS_NAME;
    static {
        // Runs before the name is computed, when this class is first initialised.
        FileLeaksRuntime.ensureLoaded();
        RUNTIME_CLASS_NAME =
                FileLeaksRuntime.class.getName().replace('.', '/');
    }

    /**
     * Instantiate the visitor class.
     * 
     * @param classVisitor
     *                the next {@link ClassVisitor} in the chain
     */
    public FileLeaksClassVisitor(ClassVisitor classVisitor) {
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

        // Attach at most one of the file visitors to each method

        MethodVisitor result = null;
        MethodReference key = new MethodReference(owner, name, desc);
        // The order of these checks decides which visitor wins: open first, then create, then
        // close. A method matching none is returned unwrapped.
        if (FileOpenVisitor.openMethods.containsKey(key)) {
            result = new FileOpenVisitor(mv);
        } else if (FileCreateVisitor.createMethods.containsKey(key)) {
            result = new FileCreateVisitor(mv);
        } else if (FileCloseVisitor.closeMethods.containsKey(key)) {
            result = new FileCloseVisitor(mv);
        }
        if (result == null) {
            return mv;
        }

        return result;
    }
}
