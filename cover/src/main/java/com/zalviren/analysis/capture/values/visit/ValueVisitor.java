package com.zalviren.analysis.capture.values.visit;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.FieldIdentifier;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/** Translates each kind of {@link ValueNode}; the context says what to translate it to. */
public interface ValueVisitor {

  /** An object of the named class that is passed on in serialized form. */
  Object visitClassName(String className, Object context);

  Object visitArray(List<? extends ValueNode> children, Object context);

  /** The value of a static field. */
  Object visitField(FieldIdentifier field, Object context);

  /** The enum constant of the class with the given ordinal. */
  Object visitEnumConstant(String definingClass, int ordinal, Object context);

  /** An object of the named class whose fields hold the given values. */
  Object visitObjectWithFields(String className, Map<String, ValueNode> fields, Object context);

  /** Some object of the named class. */
  Object visitClassValue(String className, Object context);

  Object visitMap(List<Pair<ValueNode, ValueNode>> children, Object context);

  Object visitList(List<? extends ValueNode> children, Object context);

  Object visitSet(List<? extends ValueNode> children, Object context);

  /** Any value of the context's type; {@code deep} allows null when the context does. */
  Object visitBoolean(boolean deep, Object context);

  /** A constant: a primitive, a string, a class or null. */
  Object visitNullable(@Nullable Object value, Object context);
}
