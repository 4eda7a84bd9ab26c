/*
 * Produces a copy of a compiled class in which the methods with one given name are rewritten by
 * InstrumentingMethodVisitor, using the given line and variable info. build parses the class bytes
 * into a ClassNode, replays that tree through a visitor into a frame-computing writer, and keeps
 * the resulting bytes with the class name. load then defines them through a TransientClassLoader,
 * and writeForDebugging dumps them to disk.
 */
package com.zalviren.assertion.instrumentation;

import com.zalviren.assertion.utils.LineInVariableTable;
import com.zalviren.assertion.utils.VariableInfo;
import com.zalviren.cover.instrumentation.TransientClassLoader;
import com.zalviren.cover.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;

public class InstrumentedClass {
    private byte[] bytecode;
    private String classname;

    private static final Logger logger = LoggerFactory.getLogger(InstrumentedClass.class);

    public static InstrumentedClass build(String classname,
                                          File representativeSourceFile,
                                          String methodname,
                                          LineInVariableTable line,
                                          VariableInfo[] variables,
                                          TransientClassLoader parentClassLoader)
            throws IOException {

        // The file is parsed by ClassReader, so it must hold class-file bytes.
        byte[] prevBytecode = Files.readAllBytes(representativeSourceFile.toPath());

        ClassReader classReader = new ClassReader(prevBytecode);
        ClassNode visitedClass = new ClassNode();
        classReader.accept(visitedClass, 0);
        // COMPUTE_FRAMES rebuilds stack map frames after code is inserted, and the
        // common-superclass lookups this needs go through parentClassLoader.
        ClassWriterWithClassLoader classWriter = new ClassWriterWithClassLoader(ClassWriter.COMPUTE_FRAMES,parentClassLoader);

        ClassVisitor specialVisitor = new ClassVisitor(Opcodes.ASM7,classWriter) {
            @Override
            public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                MethodVisitor returnedMV = mv;
                // Only the name is compared, so every overload sharing it is instrumented.
                if (name.equals(methodname)  ) {
                    // The assert only runs when assertions are enabled; otherwise non-void methods
                    // pass through unchecked.
                    assert desc.endsWith("V") : "Instrumentation only supports void methods";
                    returnedMV = new InstrumentingMethodVisitor(mv, line, variables);
                }
                return returnedMV;
            }
        };


        visitedClass.accept(specialVisitor);

        InstrumentedClass result = new InstrumentedClass();
        result.bytecode = classWriter.toByteArray();
        result.classname = classname;
        return result;
    }

    public Class load(TransientClassLoader loader) {
        return loader.addInterceptingClass(this.classname, this.bytecode, true);
    }

    public void writeForDebugging() throws IOException{
        // The path is relative, so the file lands in the working directory, named after the class
        // name as given.
        String outputname = this.classname + "Instrumented" + ".class";
        Files.write(Paths.get(outputname),this.bytecode);
        logger.info("Saved the instrumented class as: " + outputname);
    }
}
