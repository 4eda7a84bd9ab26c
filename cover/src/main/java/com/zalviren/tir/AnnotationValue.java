package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.shaded.org.objectweb.asm.AnnotationVisitor;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.util.Collection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/** The value of an annotation parameter: a class, string, enum constant, primitive, null or array. */
public abstract class AnnotationValue {

  AnnotationValue() {
  }

  /** The classes the value names, which the test must import. */
  public Collection<ClassName> getClasses() {
    return Collections.emptySet();
  }

  /** The value as Java source. */
  public abstract String toSourceString();

  /** Writes the value as the named parameter of an annotation in a class file. */
  public abstract void writeTo(String name, AnnotationVisitor visitor);

  @Override
  public String toString() {
    return toSourceString();
  }

  /** A class literal. */
  public static class ClassValue extends AnnotationValue {
    private final ClassName value;

    public ClassValue(final ClassName value) {
      this.value = value;
    }

    public ClassName getValue() {
      return value;
    }

    @Override
    public Collection<ClassName> getClasses() {
      return Collections.singleton(value);
    }

    @Override
    public String toSourceString() {
      return value.getQualifiedClassName() + ".class";
    }

    @Override
    public void writeTo(final String name, final AnnotationVisitor visitor) {
      visitor.visit(name, Type.getObjectType(value.getBinaryClassName().replace('.', '/')));
    }

    @Override
    public boolean equals(final Object other) {
      return other instanceof ClassValue && value.equals(((ClassValue) other).value);
    }

    @Override
    public int hashCode() {
      return value.hashCode();
    }
  }

  /** A string. */
  public static class StringValue extends AnnotationValue {
    private final String value;

    public StringValue(final String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toSourceString() {
      return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    @Override
    public void writeTo(final String name, final AnnotationVisitor visitor) {
      visitor.visit(name, value);
    }

    @Override
    public boolean equals(final Object other) {
      return other instanceof StringValue && value.equals(((StringValue) other).value);
    }

    @Override
    public int hashCode() {
      return value.hashCode();
    }
  }

  /** A constant of an enum. */
  public static class EnumValue extends AnnotationValue {
    private final ClassName enumClass;
    private final String constantName;

    public EnumValue(final ClassName enumClass, final String constantName) {
      this.enumClass = enumClass;
      this.constantName = constantName;
    }

    /** The enum class. */
    public ClassName getValue() {
      return enumClass;
    }

    public String getConstantName() {
      return constantName;
    }

    @Override
    public Collection<ClassName> getClasses() {
      return Collections.singleton(enumClass);
    }

    @Override
    public String toSourceString() {
      return enumClass.getQualifiedClassName() + "." + constantName;
    }

    @Override
    public void writeTo(final String name, final AnnotationVisitor visitor) {
      visitor.visitEnum(name, "L" + enumClass.getBinaryClassName().replace('.', '/') + ";",
          constantName);
    }

    @Override
    public boolean equals(final Object other) {
      return other instanceof EnumValue && enumClass.equals(((EnumValue) other).enumClass)
          && constantName.equals(((EnumValue) other).constantName);
    }

    @Override
    public int hashCode() {
      return Objects.hash(enumClass, constantName);
    }
  }

  /** A boxed primitive. */
  public static class PrimitiveValue extends AnnotationValue {
    private final Object value;

    public PrimitiveValue(final Object value) {
      this.value = value;
    }

    public Object getValue() {
      return value;
    }

    @Override
    public String toSourceString() {
      if (value instanceof Character) {
        return "'" + value + "'";
      }
      if (value instanceof Long) {
        return value + "L";
      }
      if (value instanceof Float) {
        return value + "f";
      }
      return String.valueOf(value);
    }

    @Override
    public void writeTo(final String name, final AnnotationVisitor visitor) {
      visitor.visit(name, value);
    }

    @Override
    public boolean equals(final Object other) {
      return other instanceof PrimitiveValue && value.equals(((PrimitiveValue) other).value);
    }

    @Override
    public int hashCode() {
      return value.hashCode();
    }
  }

  /** No value. Class files have no null parameters, so nothing is written. */
  public static class NullValue extends AnnotationValue {

    @Override
    public String toSourceString() {
      return "null";
    }

    @Override
    public void writeTo(final String name, final AnnotationVisitor visitor) {
    }

    @Override
    public boolean equals(final Object other) {
      return other instanceof NullValue;
    }

    @Override
    public int hashCode() {
      return NullValue.class.hashCode();
    }
  }

  /** An array of values. */
  public static class ArrayValue extends AnnotationValue {
    private final List<AnnotationValue> values;

    public ArrayValue(final List<? extends AnnotationValue> values) {
      this.values = Collections.unmodifiableList(new ArrayList<>(values));
    }

    public List<AnnotationValue> getValue() {
      return values;
    }

    @Override
    public Collection<ClassName> getClasses() {
      final Set<ClassName> classes = new LinkedHashSet<>();
      values.forEach(value -> classes.addAll(value.getClasses()));
      return classes;
    }

    @Override
    public String toSourceString() {
      return values.stream().map(AnnotationValue::toSourceString)
          .collect(Collectors.joining(", ", "{", "}"));
    }

    @Override
    public void writeTo(final String name, final AnnotationVisitor visitor) {
      final AnnotationVisitor array = visitor.visitArray(name);
      values.forEach(value -> value.writeTo(null, array));
      array.visitEnd();
    }

    @Override
    public boolean equals(final Object other) {
      return other instanceof ArrayValue && values.equals(((ArrayValue) other).values);
    }

    @Override
    public int hashCode() {
      return values.hashCode();
    }
  }
}
