package com.zalviren.cover.classloading.fileleaks;

import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
* Bytecode visitor for methods that create and return an open file
*/
public final class FileCreateVisitor extends MethodVisitor {

    /**
     * The keys select which methods get this visitor, and the values name the classes to
     * transform. Every entry returns the object it opened, which is reported at ARETURN.
     */
    public static final Map<MethodReference, Class<?>> createMethods =
            new LinkedHashMap<MethodReference, Class<?>>();
    static {
        FileLeaksRegistry.registerMethod(
            createMethods,
            FileChannel.class,
            "open",
            "(Ljava/nio/file/Path;Ljava/util/Set;[Ljava/nio/file/attribute/FileAttribute;)"
                + "Ljava/nio/channels/FileChannel;");
        FileLeaksRegistry.registerMethod(
            createMethods,
            Files.class,
            "newByteChannel",
            "(Ljava/nio/file/Path;Ljava/util/Set;[Ljava/nio/file/attribute/FileAttribute;)"
                + "Ljava/nio/channels/SeekableByteChannel;");
        FileLeaksRegistry.registerMethod(
            createMethods,
            Files.class,
            "newInputStream",
            "(Ljava/nio/file/Path;[Ljava/nio/file/OpenOption;)Ljava/io/InputStream;");
        FileLeaksRegistry.registerMethod(
            createMethods,
            Files.class,
            "newOutputStream",
            "(Ljava/nio/file/Path;[Ljava/nio/file/OpenOption;)Ljava/io/OutputStream;");
    }

    /**
 * Instantiates a new method visitor that reports the created object
 * when the method returns it.
 *
 * @param  mv  method visitor from which this visitor should delegate
 *             and also hook.
 */
    public FileCreateVisitor(MethodVisitor mv) {
        super(Opcodes.ASM9, mv);
    }

    @Override
    public final void visitInsn(int opcode) {
        // The returned object is duplicated so the report does not consume it. A method that
        // throws is never reported as having created a file.
        if (opcode == Opcodes.ARETURN) {
            super.visitInsn(Opcodes.DUP);
            super.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                FileLeaksClassVisitor.RUNTIME_CLASS_NAME,
                "onFileOpen",
                "(Ljava/io/Closeable;)V",
                false);
        }
        super.visitInsn(opcode);
    }

}
