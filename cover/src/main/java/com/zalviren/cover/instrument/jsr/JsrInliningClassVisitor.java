package com.zalviren.cover.instrument.jsr;

import com.zalviren.cover.classloading.bytecode.ClassLoaderAwareClassWriter;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.ClassWriter;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.commons.JSRInlinerAdapter;

/**
 * A delegating {@link ClassVisitor} that inlines JSR subroutines and raises the
 * class version to 1.6 for class files of version 1.5 or older.
 */
public final class JsrInliningClassVisitor extends ClassVisitor {
    /**
     * Writer that performs JSR inlining.
     */
    private ClassWriter writer = null;

    /**
     * Where to send the data that's inlined later.
     */
    private ClassVisitor delegate = null;

    // Used to recreate the writer and reader for old class files.
    private final ClassLoader classLoader;
    private final int readerFlags;

    /**
     * Class constructor.
     *
     * @param classVisitor Visitor to delegate to
     * @param classLoader Class loader used by the class writer
     * @param readerFlags Not used; the class reader always expands frames
     */
    public JsrInliningClassVisitor(
            final ClassVisitor classVisitor, final ClassLoader classLoader, int readerFlags) {
        // The readerFlags argument is ignored and EXPAND_FRAMES is stored, so the replay in
        // visitEnd reads with expanded frames.
        super(Opcodes.ASM9, classVisitor);
        this.classLoader = classLoader;
        this.readerFlags = ClassReader.EXPAND_FRAMES;
    }

    @Override
    public final void visit(
            int version,
            int access,
            String name,
            String signature,
            String superName,
            String[] interfaces) {
        // Only class files of versions 1.1 to 1.5 go through JSR inlining. Every other version is
        // passed straight through with no extra writer.
        switch (version) {
            case Opcodes.V1_2:
            case Opcodes.V1_3:
            case Opcodes.V1_4:
            case Opcodes.V1_5:
            case Opcodes.V1_1:
                // The original downstream visitor is kept aside so the inlined bytes can be
                // replayed into it in visitEnd. Until then, all events go to the writer.
                delegate = cv;
                writer = new ClassLoaderAwareClassWriter(classLoader);
                // cv must be replaced before super.visit so that the header, and every event after
                // it, reaches the writer instead of the delegate.
                cv = new ClassVisitor(Opcodes.ASM9, writer) {
                    @Override
                    public final MethodVisitor visitMethod(
                            int access, String name, String descriptor, String signature, String[] exceptions) {
                        final MethodVisitor visitor = super.visitMethod(access, name, descriptor, signature, exceptions);
                        // Each method is wrapped so its subroutines are inlined before its
                        // bytecode reaches the writer.
                        return new JSRInlinerAdapter(visitor, access, name, descriptor, signature, exceptions);
                    }
                };
                // The intermediate class is written as version 1.6 instead of the version that was
                // read.
                super.visit(Opcodes.V1_6, access, name, signature, superName, interfaces);
                break;
            default:
                super.visit(version, access, name, signature, superName, interfaces);
        }
    }

    @Override
    public final void visitEnd() {
        // This must run first so the writer's class is complete before toByteArray.
        super.visitEnd();
        // Both fields stay null unless visit took the old-version branch, so newer classes get no
        // second pass.
        if (writer != null && delegate != null) {
            ClassReader reader = new ClassReader(writer.toByteArray());
            reader.accept(delegate, readerFlags);
        }
    }
}
