package com.zalviren.tir.types;

import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.RawTypeTerm;
import com.zalviren.tir.term.executable.Term;

import java.util.Arrays;

import javax.annotation.Nullable;

/** What the test model knows about a type and its class. Every type term is one. */
public interface TypeInfo {

  /** The type {@code Object}, used where nothing more specific is known. */
  TypeInfo DEFAULT_TYPE = ClassTypeTerm.of(Object.class).build();

  /** No type at all. */
  TypeInfo NONE = RawTypeTerm.INSTANCE;

  /** The type of the class; the raw type for a generic class. */
  static TypeInfo of(final Class<?> type) {
    return Term.of(type);
  }

  /** The class with the given type arguments. */
  static TypeInfo of(final Class<?> type, final TypeInfo... typeArguments) {
    return ClassTypeTerm.of(type).buildWithArguments(
        Arrays.stream(typeArguments).map(Term.class::cast).toArray(Term[]::new));
  }

  /** Same as {@link #of(Class)}. */
  static TypeInfo forClass(final Class<?> type) {
    return of(type);
  }

  /** The raw type of the class. */
  static TypeInfo raw(final Class<?> type) {
    return ClassTypeTerm.of(type).buildRaw();
  }

  /** The class the type erases to. */
  Class<?> getJavaClass();

  /** Same as {@link #getJavaClass()}. */
  Class<?> getType();

  /** Same as {@link #getJavaClass()}. */
  Class<?> toClass();

  /** Same as {@link #getJavaClass()}. */
  Class<?> getRawClass();

  /** The binary name of the class, such as {@code java.util.Map$Entry}. */
  String getName();

  String getSimpleName();

  /** The name in source form, such as {@code java.util.Map.Entry}. */
  String javaName();

  /** The internal name of the class, such as {@code java/util/Map$Entry}. */
  String getInternalName();

  /** Same as {@link #getInternalName()}. */
  String internalName();

  /** The raw type. */
  TypeInfo getErasure();

  /** The type of the class that declares this member class; null for a top-level class. */
  @Nullable
  TypeInfo getOuterType();

  TypeInfo[] getTypeArguments();

  boolean isGeneric();

  boolean isParameterized();

  boolean isEnum();

  boolean isInterface();

  /** Whether values of the type are written as literals: primitives, boxes, strings, enums. */
  boolean isLiteral();

  /** Whether this is the type {@code Object}. */
  boolean isObjectType();

  /** The enum class of an enum type, also for the class of a constant with a body. */
  Class<?> getEnumType();

  /** What kind of class the type is. */
  default Kind getKind() {
    final Class<?> cls = ((Term) this).getJavaClass();
    for (Class<?> type = cls; type != null; type = type.getSuperclass()) {
      for (final Class<?> implemented : type.getInterfaces()) {
        if (isRepository(implemented)) {
          return Kind.REPOSITORY;
        }
      }
    }
    return isRepository(cls) ? Kind.REPOSITORY : Kind.CLASS;
  }

  /** Whether the interface is, or extends, Spring Data's {@code Repository}. */
  static boolean isRepository(final Class<?> type) {
    if (type.getName().equals("org.springframework.data.repository.Repository")) {
      return true;
    }
    for (final Class<?> extended : type.getInterfaces()) {
      if (isRepository(extended)) {
        return true;
      }
    }
    return false;
  }

  /** The kinds of class the generators tell apart. */
  enum Kind {
    CLASS,
    REPOSITORY;

    public boolean isRepository() {
      return this == REPOSITORY;
    }
  }

  /** The type as a reflected type: {@code List<Foo>} as a parameterized type, a class as itself. */
  default java.lang.reflect.Type toReflectType() {
    return ReflectTypes.toReflectType((Term) this);
  }
}
