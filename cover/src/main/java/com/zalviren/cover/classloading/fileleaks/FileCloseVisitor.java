/*
 * Instruments the close methods of tracked file and channel classes so that
 * FileLeaksRuntime.onFileClose receives the object being closed. FileLeaksClassVisitor attaches it
 * only to methods whose key is in closeMethods, and FileLeaksTransformer reads the same map to
 * choose which classes to transform. A report is emitted before every void return and also right
 * after a virtual call to implCloseChannel or implCloseSelector. So in the channel and selector
 * close methods the same object can be reported more than once.
 */
package com.zalviren.cover.classloading.fileleaks;

import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.spi.AbstractInterruptibleChannel;
import java.nio.channels.spi.AbstractSelector;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

/** 
* Bytecode visitor for close method calls
*/
public final class FileCloseVisitor extends MethodVisitor {

    /**
     * Keys use slash-separated internal class names. Each value is the owning class, which
     * FileLeaksTransformer collects as a target class.
     */
    public static final Map<MethodReference, Class<?>> closeMethods =
            new LinkedHashMap<MethodReference, Class<?>>();
    static {
        FileLeaksRegistry.registerMethod(
            closeMethods,
            AbstractInterruptibleChannel.class,
            "close",
            "()V");
        FileLeaksRegistry.registerMethod(
            closeMethods,
            AbstractSelector.class,
            "close",
            "()V");
        FileLeaksRegistry.registerMethod(
            closeMethods,
            FileInputStream.class,
            "close",
            "()V");
        FileLeaksRegistry.registerMethod(
            closeMethods,
            FileOutputStream.class,
            "close",
            "()V");
        FileLeaksRegistry.registerMethod(
            closeMethods,
            RandomAccessFile.class,
            "close",
            "()V");
        FileLeaksRegistry.registerMethod(
            closeMethods,
            ZipFile.class,
            "close",
            "()V");
    }

    /**
     * Matched against call sites inside close methods; the call's owner must equal the registering
     * class exactly.
     */
    private static final Set<MethodReference> implCloseMethods =
            new LinkedHashSet<MethodReference>();
    static {
        FileLeaksRegistry.registerMethod(
            implCloseMethods,
            AbstractInterruptibleChannel.class,
            "implCloseChannel",
            "()V");
        FileLeaksRegistry.registerMethod(
            implCloseMethods,
            AbstractSelector.class,
            "implCloseSelector",
            "()V");
    }

    /**
 * Instantiates a new method visitor that reports the closed object.
 * 
 * @param  mv  method visitor from which this visitor should delegate
 *             and also hook.
 */
    public FileCloseVisitor(MethodVisitor mv) {
        super(Opcodes.ASM9, mv);
    }

    @Override
    public final void visitMethodInsn(
        int opcode,
        String owner,
        String name,
        String descriptor,
        boolean itf) {

        // The original call is emitted first, so the report follows its completion.
        super.visitMethodInsn(opcode, owner, name, descriptor, itf);

        if (
            opcode == Opcodes.INVOKEVIRTUAL &&
                implCloseMethods.contains(new MethodReference(owner, name, descriptor))
        ) {
            // Local 0 is the receiver of the instrumented instance method, passed as the Closeable
            // argument.
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                FileLeaksClassVisitor.RUNTIME_CLASS_NAME,
                "onFileClose",
                "(Ljava/io/Closeable;)V",
                false);
        }

    }

    @Override
    public final void visitInsn(int opcode) {
        // Only the void RETURN is hooked, which fits the ()V descriptors registered above. A close
        // that exits by throwing is not reported.
        if (opcode == Opcodes.RETURN) {
            super.visitVarInsn(Opcodes.ALOAD, 0);
            super.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                FileLeaksClassVisitor.RUNTIME_CLASS_NAME,
                "onFileClose",
                "(Ljava/io/Closeable;)V",
                false);
        }
        super.visitInsn(opcode);
    }

}
