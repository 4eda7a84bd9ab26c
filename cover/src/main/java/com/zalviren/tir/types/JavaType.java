package com.zalviren.tir.types;

import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.model.core.TypeModel;

import java.lang.reflect.Type;
import java.util.Optional;

/** A type in the Spring bean model. Every type term is one. */
public interface JavaType extends TypeModel, com.zalviren.tir.model.ClassDescriptor {

  /** The type {@code String}. */
  ClassTypeTerm STRING = ClassTypeTerm.of(String.class).build();

  /** The type of the class; the raw type of a generic class. */
  static Term of(final Class<?> type) {
    return Term.of(type);
  }

  String getName();

  Class<?> getRawClass();

  /** The class of the type, empty for type variables and wildcards. */
  Optional<Class<?>> getResolvedClass();

  Term[] getTypeArguments();

  /** A reflected type as a member of this type gives it: with this type's arguments put in. */
  Term resolve(Type type);

  Class<?> toClass();

  /** The type of the field as a member of this type, its type variables resolved. */
  default Term fieldType(final java.lang.reflect.Field field) {
    return ((Term) this).resolve(field.getGenericType());
  }
}
