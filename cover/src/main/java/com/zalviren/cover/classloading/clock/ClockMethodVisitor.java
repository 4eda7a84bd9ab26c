/*
 * Rewrites calls to registered clock methods into static calls on InjectedClockRuntime and passes
 * every other call through unchanged. Each call is looked up in ClockMethodRegistry by owner, name
 * and descriptor, and a hit supplies the replacement method name. Static calls keep their
 * descriptor. Instance calls gain the receiver as a leading parameter. Constructor calls become a
 * static factory whose result takes the place of the objects left by NEW and DUP. Extending
 * AnalyzerAdapter supplies the simulated operand stack used to recognise this() and super() calls.
 */
package com.zalviren.cover.classloading.clock;

import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.TypeNames;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.commons.AnalyzerAdapter;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Visitor class for use in rewriting clock calls.
 */
public final class ClockMethodVisitor extends AnalyzerAdapter {
    public ClockMethodVisitor(
        String owner,
        int access,
        String name,
        String desc,
        MethodVisitor mv) {
        super(Opcodes.ASM9, owner, access, name, desc, mv);
    }

    @Override
    public final void visitMethodInsn(
        int opcode,
        String owner,
        String name,
        String desc,
        boolean isInterface) {
        // Registry keys use dotted class names, so the slash-separated internal name from the
        // bytecode is converted before the lookup.
        MethodReference methodReference =
            MethodReference.of(TypeNames.slashesToDots(owner), name, desc);
        Optional<String> methodName =
            ClockMethodRegistry.getMethodName(methodReference);

        if (methodName.isPresent()) {
            // A call to this() or super() must be left alone: it is an
            // invokespecial whose receiver on the stack is still
            // uninitializedThis.
            boolean callToSelf = opcode == Opcodes.INVOKESPECIAL &&
                "<init>".equals(methodReference.methodName) &&
                (stack.size() - (Type.getMethodType(methodReference.descriptor)
                    .getArgumentsAndReturnSizes() >>> 2) < 0 ||
                    stack.get(stack.size() - (Type.getMethodType(methodReference.descriptor)
                        .getArgumentsAndReturnSizes() >>> 2)) == Opcodes
                            .UNINITIALIZED_THIS);
            // The receiver's stack index is the stack size minus the argument size, and that
            // argument size includes one slot for the receiver. For example, descriptor (I)V gives
            // size 2, so with four stack entries the receiver is at index 2. A negative index is
            // also treated as a call to self.
            if (!callToSelf) {
                if (opcode == Opcodes.INVOKESTATIC) {
                    // Static calls keep the original descriptor, so the replacement must accept
                    // the same arguments and return the same type.
                    super.visitMethodInsn(
                        Opcodes.INVOKESTATIC,
                        "com/zalviren/cover/agent/InjectedClockRuntime",
                        methodName.get(),
                        desc,
                        false);
                    return;
                } else {
                    if ("<init>".equals(methodReference.methodName)) {
                        // Call a static replacement returning the owner type,
                        // then drop the two references left below the result
                        Type methodType = Type.getMethodType(desc);
                        Type replacementType = Type.getMethodType(
                            Type.getObjectType(owner),
                            methodType.getArgumentTypes()
                        );
                        super.visitMethodInsn(
                            Opcodes.INVOKESTATIC,
                            "com/zalviren/cover/agent/InjectedClockRuntime",
                            methodName.get(),
                            replacementType.getDescriptor(),
                            false
                        );
                        // Traced for stack [u, u, r] with r on top: DUP_X2 gives [r, u, u, r], and
                        // three POPs leave [r] where the NEW and DUP pair was. This assumes
                        // exactly two single-slot values sat below the result.
                        super.visitInsn(Opcodes.DUP_X2);
                        super.visitInsn(Opcodes.POP);
                        super.visitInsn(Opcodes.POP);
                        super.visitInsn(Opcodes.POP);
                    } else {
                        // Replace `receiver.method(args)` with a static call
                        // taking the receiver as its first argument
                        Type methodType = Type.getMethodType(desc);
                        Type replacementType = Type.getMethodType(
                            methodType.getReturnType(),
                            Stream.concat(
                                Stream.of(Type.getObjectType(owner)),
                                Arrays.stream(methodType.getArgumentTypes())
                            ).toArray(Type[]::new)
                        );
                        super.visitMethodInsn(
                            Opcodes.INVOKESTATIC,
                            "com/zalviren/cover/agent/InjectedClockRuntime",
                            methodName.get(),
                            replacementType.getDescriptor(),
                            false
                        );
                    }
                    return;
                }
            }
        }

        // Reached for unregistered methods and for this() or super() calls, which are forwarded
        // unchanged.
        super.visitMethodInsn(opcode, owner, name, desc, isInterface);
    }

    @Override
    public final void visitMaxs(int maxStack, int maxLocals) {
        // Declares one more operand-stack slot than the incoming maximum, leaving room for the
        // extra value the constructor rewrite pushes.
        super.visitMaxs(maxStack + 1, maxLocals);
    }
}
