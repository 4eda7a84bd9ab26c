/*
 * Builds a throwaway class through chained setters (fields, class annotations, an optional
 * no-argument constructor, package and superclass). defineClass turns it into bytecode with ASM
 * and hands it to an in-memory class loader, while toString renders it as Java-like source. Both
 * outputs read the same collected state, so everything must be added before either is called. The
 * source view also carries test-runner annotations and an empty test method that the bytecode does
 * not contain.
 */
package com.zalviren.cover.codegen;

import com.zalviren.cover.classloading.InMemoryClassLoader;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.shaded.org.objectweb.asm.ClassWriter;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.tir.AnnotationValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/** Representation of a class */
public class FakeTestClass {
  /**
   * Simple class name, fixed at construction; the package is prepended only when the class is
   * defined or printed.
   */
  private final String name;

  private boolean needsDefaultConstructor;
  private final List<FieldSpec> fields = new ArrayList<>();
  private final List<AnnotationSpec> annotations = new ArrayList<>();
  /**
   * Shared by all instances and incremented on each construction, so each new instance in sequence
   * gets the next number as its name suffix.
   */
  private static long classCounter = 0L;
  private String packageName = "";
  /**
   * Null means the generated class extends Object.
   */
  @Nullable private ClassName superClass = null;

  /** Picks a new name for the generated fake test */
  public FakeTestClass() {
    this.name = "DiffblueFakeClass" + classCounter++;
  }

  /** @return a the same FakeTestClass after having added a field to it */
  public FakeTestClass addField(FieldSpec field) {
    this.fields.add(field);
    return this;
  }

  /** @return a the same FakeTestClass after having added an annotation to it */
  public FakeTestClass addAnnotation(AnnotationSpec annotation) {
    this.annotations.add(annotation);
    return this;
  }

  /** @return a the same FakeTestClass after having given it a default constructor */
  public final FakeTestClass withDefaultConstructor() {
    this.needsDefaultConstructor = true;
    return this;
  }

  /** @return a the same FakeTestClass after having set its package name */
  public final FakeTestClass setPackageName(String packageName) {
    Objects.nonNull(packageName);
    this.packageName = packageName;
    return this;
  }

  /** @return a the same FakeTestClass having set its base class */
  public FakeTestClass setSuperClass(ClassName baseClass) {
    this.superClass = baseClass;
    return this;
  }

  /** @return the loaded Class */
  public final Class<?> defineClass(InMemoryClassLoader loader) {
    // COMPUTE_FRAMES and COMPUTE_MAXS let ASM derive the stack map frames and the stack and local
    // sizes, which is why the constructor below can pass zeros to visitMaxs.
    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
    // A separating dot is added only when needed: package com.x gives com.x plus a dot plus the
    // name, com.x. gives the same result, and an empty package gives just the name.
    final String fullyQualifiedName =
        packageName.isEmpty() || packageName.endsWith(".")
            ? packageName + name
            : packageName + "." + name;
    // Serves both as the declared superclass and as the target of the constructor's super call, so
    // the two always agree.
    final String superClassName =
        superClass == null
            ? "java/lang/Object"
            : ClassNames.toInternalName(superClass.getBinaryClassName());
    // Java 8 class format, public, with the slashed internal name, no generic signature and no
    // interfaces.
    writer.visit(
        Opcodes.V1_8,
        Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER,
        fullyQualifiedName.replace('.', '/'),
        null,
        superClassName,
        new String[] {});

    annotations.forEach(annotation -> annotation.writeToClass(writer));
    if (needsDefaultConstructor) {
      MethodVisitor ctor =
          writer.visitMethod(
              Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);

      ctor.visitCode();
      // Loads this so that the superclass no-argument constructor can be invoked on it, which the
      // superclass is expected to declare.
      ctor.visitVarInsn(Opcodes.ALOAD, 0);
      ctor.visitMethodInsn(
          Opcodes.INVOKESPECIAL,
          superClassName,
          "<init>",
          "()V",
          false);
      ctor.visitInsn(Opcodes.RETURN);
      ctor.visitMaxs(0, 0);
      ctor.visitEnd();
    }

    fields.forEach(f -> f.writeToClass(writer));
    writer.visitEnd();
    return loader.defineInstrumentedClass(
        fullyQualifiedName, writer.toByteArray(), true);
  }

  /** @return a Java Code representation of itself */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Omits the package line when the package is empty, matching the default-package naming used
    // in defineClass.
    if (packageName != null && !packageName.isEmpty()) {
      builder.append("package ").append(packageName).append(";\n");
    }
    for (AnnotationSpec annotation : annotations) {
      builder.append(annotation).append('\n');
    }

    // These runner and extension annotations, like the test annotations and method below, exist
    // only in this text form; defineClass never writes them, so the printed class differs from the
    // loaded one.
    AnnotationSpec runWith =
        new AnnotationSpec("org.junit.runner.RunWith")
            .addParameter(
                "value",
                new AnnotationValue.ClassValue(
                    ClassName.ofString(
                        "org.springframework.test.context.junit4.SpringRunner")));
    builder.append(runWith).append(" // if JUnit 4\n");
    AnnotationSpec extendWith =
        new AnnotationSpec("org.junit.jupiter.api.extension.ExtendWith")
            .addParameter(
                "value",
                new AnnotationValue.ClassValue(
                    ClassName.ofString(
                        "org.springframework.test.context.junit.jupiter.SpringExtension")));
    builder.append(extendWith).append(" // if JUnit 5\n");

    builder.append("public class ").append(name).append(" {\n");
    for (FieldSpec field : fields) {
      builder.append("  ").append(field).append('\n');
    }
    if (needsDefaultConstructor) {
      builder.append("  public ").append(name).append("() {}\n");
    }

    AnnotationSpec jUnit4Test = new AnnotationSpec("org.junit.Test");
    builder.append("  ").append(jUnit4Test).append(" // if JUnit 4\n");
    AnnotationSpec jUnit5Test = new AnnotationSpec("org.junit.jupiter.api.Test");
    builder.append("  ").append(jUnit5Test).append(" // if JUnit 5\n");

    builder.append("  public void testSpringContextLoads() {}\n");
    builder.append("}\n");
    return builder.toString();
  }
}
