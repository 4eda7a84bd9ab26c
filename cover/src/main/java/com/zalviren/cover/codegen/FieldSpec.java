package com.zalviren.cover.codegen;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.shaded.org.objectweb.asm.ClassWriter;
import com.zalviren.shaded.org.objectweb.asm.FieldVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.tir.FieldEntry;
import com.zalviren.tir.types.TypeDescriptors;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/** Representation of a field, which can be written as an ASM Field Visitor */
public final class FieldSpec {

  private final String name;
  private final String descriptor;
  /**
   * Null when the type has no generic arguments; only the descriptor is then written.
   */
  @Nullable private final String signature;
  private final List<AnnotationSpec> annotations = new ArrayList<>();

  /**
   * @param name name of the field
   * @param descriptor bytecode descriptor of the field's type
   * @param signature optional bytecode representation of generic type arguments
   */
  public FieldSpec(String name, String descriptor, @Nullable String signature) {
    this.name = name;
    this.descriptor = descriptor;
    this.signature = signature;
  }

  /** @return a FieldSpec derived from the TIR representation of a field */
  public static FieldSpec fromTir(FieldEntry tir) {
    FieldSpec tirField =
        new FieldSpec(
            tir.getName(),
            TypeDescriptors.descriptorOf(tir.getType()),
            TypeDescriptors.signatureOf(tir.getType()));
    tir.getAnnotations()
        .stream()
        .map(AnnotationSpec::fromAnnotation)
        .forEach(tirField::addAnnotation);
    return tirField;
  }

  /** @return the same FieldSpec after adding the annotation specified by its type */
  public final FieldSpec addAnnotation(String annotationType) {
    // The string is used as the type descriptor as given, so it must already be in descriptor
    // form.
    this.annotations.add(new AnnotationSpec(annotationType));
    return this;
  }

  /** @return the same FieldSpec after adding the annotation */
  public final FieldSpec addAnnotation(AnnotationSpec annotation) {
    this.annotations.add(annotation);
    return this;
  }

  /** Add this field to the class in the given writer */
  final void writeToClass(ClassWriter writer) {
    FieldVisitor field =
        writer.visitField(Opcodes.ACC_PRIVATE, name, descriptor, signature, null);
    // Annotations must be visited before visitEnd closes the field.
    annotations.forEach(annotation -> annotation.writeToField(field));
    field.visitEnd();
  }

  @Override
  public final String toString() {
    StringBuilder builder = new StringBuilder();
    for (AnnotationSpec annotation : annotations) {
      // Each annotation is followed by a space, giving text such as "@a.B java.lang.String name;".
      builder.append(annotation).append(" ");
    }
    String typeForDisplay;
    try {
      typeForDisplay =
          ClassName.ofDescriptor(
                  signature != null ? signature : descriptor)
              .getQualifiedClassName();
    } catch (IllegalArgumentException exc) {
      // Fall back to the raw signature or descriptor when it cannot be turned into a class name.
      typeForDisplay = signature != null ? signature : descriptor;
    }
    return builder.append(typeForDisplay).append(" ").append(name).append(";").toString();
  }
}
