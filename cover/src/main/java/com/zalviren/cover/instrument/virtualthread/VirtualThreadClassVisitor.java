/*
 * Inserts a static call to VirtualThreadBuilderRuntime.callFound() into Thread.ofVirtual, just
 * before each reference return, so the runtime is told of each call that returns normally. The
 * static initializer loads the runtime class and caches its internal name before any instance
 * exists. rewriteMethod wraps the downstream method visitor only for ofVirtual on Thread and hands
 * every other method through untouched.
 */
package com.zalviren.cover.instrument.virtualthread;

import com.zalviren.cover.agent.VirtualThreadBuilderRuntime;
import com.zalviren.cover.commons.reflect.TypeNames;
import com.zalviren.cover.classloading.transform.MethodRewritingVisitor;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

/**
 * Instruments {@code Thread.ofVirtual()} so that each call is reported to
 * {@link VirtualThreadBuilderRuntime} before the method returns.
 */
public final class VirtualThreadClassVisitor extends MethodRewritingVisitor {
    /**
     * Internal binary name of the class that we report the call to.
     */
    public static final String runtimeClassName;

    static {
        VirtualThreadBuilderRuntime.ensureLoaded();

        // Compute the internal name once.
        runtimeClassName = TypeNames.dotsToSlashes(VirtualThreadBuilderRuntime.class.getName());
    }

    /**
     * Class constructor.
     *
     * @param classVisitor A class visitor to wrap
     */
    public VirtualThreadClassVisitor(final ClassVisitor classVisitor) {
        super(classVisitor);
    }

    @Override
    protected final MethodVisitor rewriteMethod(final int access,
                                  String owner,
                                  String name,
                                  String descriptor,
                                  String signature,
                                  String[] exceptions,
                                  MethodVisitor resultVisitor) {
        MethodVisitor result = null;
        // Matches on owner and name only, not on the descriptor, so every ofVirtual overload
        // declared on Thread is rewritten.
        if (ThreadClassTransformer.threadClassName.equals(owner) && "ofVirtual".equals(name)) {
            result = new MethodVisitor(Opcodes.ASM9, resultVisitor) {
                @Override
                public final void visitInsn(final int opcode) {
                    // A path that ends by throwing reaches no ARETURN and reports nothing, while a
                    // body with two return points reports once at each.
                    if (opcode == Opcodes.ARETURN) {
                        // The call takes no arguments and returns nothing, so the reference
                        // already on the operand stack stays in place for the ARETURN that
                        // follows.
                        super.visitMethodInsn(Opcodes.INVOKESTATIC,
                                VirtualThreadClassVisitor.runtimeClassName,
                                "callFound",
                                "()V",
                                false);
                    }

                    super.visitInsn(opcode);
                }
            };
        }

        // A null result means the method did not match.
        return result == null ? resultVisitor : result;
    }
}
