package com.zalviren.tir.types.model.core;

import com.zalviren.tir.types.model.nodes.CollectionType;
import com.zalviren.tir.model.type.ref.TypeRef;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.TypeInfo;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A Java type as the source writer sees it. Every {@link Term} is a type model.
 */
public interface TypeModel extends CollectionType {

  boolean isPrimitive();

  boolean isArray();

  boolean isEnum();

  /** Whether this is a boxed primitive class such as {@code Integer}. */
  boolean isBoxedPrimitive();

  /** Whether the type has type arguments. */
  boolean isParameterized();

  /** Whether the class of the type passes the predicate; false for a type without a class. */
  boolean matches(Predicate<? super Class<?>> predicate);

  /** Same as {@link #matches}. */
  boolean matchesClass(Predicate<? super Class<?>> predicate);

  /** Whether any class the type is built from (its class, arguments, bounds) passes the test. */
  boolean anyClassMatches(Predicate<? super Class<?>> predicate);

  /** The class of the type, empty for variables and wildcards. */
  Optional<Class<?>> runtimeClass();

  TypeModel[] typeArguments();

  /** The type variables that occur in the type. */
  Set<TypeVariable<?>> typeVariables();

  /** The primitive type of a boxed type; any other type is returned as it is. */
  TypeModel unboxed();

  /** Whether a value of the type can only be made through a subtype: an interface or abstract class. */
  boolean requiresSubtype();

  TypeInfo getTypeInfo();

  TypeRef toTypeRef();

  /** The model of a type reference. */
  static TypeModel of(final TypeRef type) {
    return (TypeModel) type;
  }

  static TypeModel fromType(final Type type) {
    return Term.of(type);
  }

  static TypeModel fromClass(final Class<?> type) {
    return Term.of(type);
  }
}
