/*
 * Instruments the constructors and open methods of tracked file, zip and channel classes so that
 * FileLeaksRuntime.onFileOpen receives the newly opened object. FileLeaksClassVisitor attaches it
 * to a method only when the method's key is in openMethods, and FileLeaksTransformer uses the
 * owners in that map when choosing classes to transform. The report is inserted just before each
 * void return, so it runs only after the method body completes without throwing.
 */
package com.zalviren.cover.classloading.fileleaks;

import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.nio.channels.spi.AbstractSelector;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipFile;

/** 
* Bytecode visitor for constructor and open method calls
*/
public final class FileOpenVisitor extends MethodVisitor {

    /**
     * Keys hold slash-separated owner names with exact descriptors, so an overload with a
     * different descriptor is not tracked.
     */
    public static final Map<MethodReference, Class<?>> openMethods =
            new LinkedHashMap<MethodReference, Class<?>>();
    static {
        FileLeaksRegistry.registerMethod(
            openMethods,
            AbstractSelectableChannel.class,
            "<init>",
            "(Ljava/nio/channels/spi/SelectorProvider;)V");
        FileLeaksRegistry.registerMethod(
            openMethods,
            AbstractSelector.class,
            "<init>",
            "(Ljava/nio/channels/spi/SelectorProvider;)V");
        FileLeaksRegistry.registerMethod(
            openMethods,
            ZipFile.class,
            "<init>",
            "(Ljava/io/File;ILjava/nio/charset/Charset;)V");
        FileLeaksRegistry.registerMethod(
            openMethods,
            FileInputStream.class,
            "open",
            "(Ljava/lang/String;)V");
        FileLeaksRegistry.registerMethod(
            openMethods,
            FileOutputStream.class,
            "open",
            "(Ljava/lang/String;Z)V");
        FileLeaksRegistry.registerMethod(
            openMethods,
            RandomAccessFile.class,
            "open",
            "(Ljava/lang/String;I)V");
    }

    /**
 * Instantiates a new method visitor that reports the opened object
 * when the method returns.
 * 
 * @param  mv  method visitor from which this visitor should delegate
 *             and also hook.
 */
    public FileOpenVisitor(MethodVisitor mv) {
        super(Opcodes.ASM9, mv);
    }

    @Override
    public final void visitInsn(int opcode) {
        if (opcode == Opcodes.RETURN) {
            // In a constructor, local 0 is initialised by the time the return is reached, so it
            // can be passed as the Closeable argument.
            super.visitVarInsn(Opcodes.ALOAD, 0);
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
