package com.zalviren.cover.codegen;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.types.KnownTypes;
import com.zalviren.shaded.org.objectweb.asm.AnnotationVisitor;
import com.zalviren.shaded.org.objectweb.asm.ClassWriter;
import com.zalviren.shaded.org.objectweb.asm.FieldVisitor;
import com.zalviren.tir.AnnotationEntry;
import com.zalviren.tir.AnnotationValue;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

/** Representation annotations to write to bytecode */
public class AnnotationSpec {
  /**
   * Shared singleton; the static block below only performs lookups through it.
   */
  private static final KnownTypes reflectionSupport = KnownTypes.INSTANCE;

  static {
    // Results are discarded; only the lookups themselves run here.
    reflectionSupport.voidType().getTypeDescriptor();
    reflectionSupport.intType().getTypeDescriptor();
    reflectionSupport.charType().getTypeDescriptor();
    reflectionSupport.stringType().getTypeDescriptor();
    reflectionSupport.arrayClassType().getTypeDescriptor();
    reflectionSupport.objectType().getTypeDescriptor();
    reflectionSupport.objectArrayType().getTypeDescriptor();
  }

  private String typeDescriptor;
  /**
   * TreeMap keeps parameters sorted by name, so bytecode and toString list them alphabetically
   * whatever the insertion order.
   */
  private Map<String, AnnotationValue> parameters = new TreeMap<>();

  /** @param typeDescriptor bytecode-level description of the annotation type */
  public AnnotationSpec(String typeDescriptor) {
    this.typeDescriptor = typeDescriptor;
  }

  /** @return modifiable annotation spec after adding a parameter to it */
  public final AnnotationSpec addParameter(String name, AnnotationValue value) {
    // put replaces an existing entry; the assert only runs with assertions enabled, otherwise the
    // later value silently wins.
    AnnotationValue previous = parameters.put(name, value);
    assert Objects.isNull(previous)
        : "Duplicate annotation parameter with name " + name;
    return this;
  }

  /** @return a new AnnotationSpec from an AnnotationEntry */
  public static AnnotationSpec fromAnnotation(AnnotationEntry annotation) {
    Optional<ClassName> className = annotation.getType().getClassName();
    // A type without a class name has no descriptor to write, so it is rejected here.
    if (!className.isPresent()) {
      throw new IllegalArgumentException("Annotation should be test-framework independent");
    }
    AnnotationSpec annotationSpec =
        new AnnotationSpec(className.get().getTypeDescriptor());
    for (Map.Entry<String, AnnotationValue> parameter : annotation.getParameters().entrySet()) {
      annotationSpec.addParameter(parameter.getKey(), parameter.getValue());
    }
    return annotationSpec;
  }

  /** add me as a class annotation to a ClassWriter */
  final void writeToClass(ClassWriter writer) {
    AnnotationVisitor annotation;
    // The true flag marks the annotation as visible at runtime, so reflection on the loaded class
    // can read it.
    annotation = writer.visitAnnotation(typeDescriptor, true);
    parameters.forEach((name, value) -> value.writeTo(name, annotation));
    // visitEnd must come after every value has been written.
    annotation.visitEnd();
  }

  /** add me as a field annotation to a FieldVisitor */
  final void writeToField(FieldVisitor writer) {
    AnnotationVisitor annotation;
    annotation = writer.visitAnnotation(typeDescriptor, true);
    parameters.forEach((name, value) -> value.writeTo(name, annotation));
    annotation.visitEnd();
  }

  /** @return optional source code-like representation of this annotation */
  @Override
  public String toString() {
    String annotationClassName;
    try {
      annotationClassName = ClassName.ofDescriptor(typeDescriptor).getQualifiedClassName();
    } catch (IllegalArgumentException exc) {
      // Fall back to the raw descriptor when it cannot be turned into a class name.
      annotationClassName = typeDescriptor;
    }
    StringBuilder result = new StringBuilder("@" + annotationClassName);
    // An annotation without parameters prints as "@a.B", never with empty parentheses.
    if (!this.parameters.isEmpty()) {
      result.append(
          parameters
              .entrySet()
              .stream()
              .map(entry -> entry.getKey() + " = " + entry.getValue().toSourceString())
              .collect(Collectors.joining(", ", "(", ")")));
    }
    return result.toString();
  }

  private static AnnotationValue.StringValue stringValue(String s) {
    return new AnnotationValue.StringValue(s);
  }
}
