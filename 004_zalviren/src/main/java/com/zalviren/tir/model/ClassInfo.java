package com.zalviren.tir.model;

import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.Optional;
import javax.annotation.Nullable;

/** What the generators know of a class type. Every class type term is one. */
public interface ClassInfo extends TypeModel {

  /** The type {@code Object}. */
  ClassTypeTerm OBJECT = ClassTypeTerm.of(Object.class).build();

  String getName();

  Term[] getTypeArguments();

  /** The types of the fields the class declares, as members of this type. */
  Term[] getFieldTypes();

  /** The superclass as a supertype of this type; empty for interfaces and {@code Object}. */
  Optional<ClassTypeTerm> getSuperclass();

  /** This type as a supertype, or null if the class is no subclass of it. */
  @Nullable
  ClassTypeTerm getSupertype(Class<?> supertype);
}
