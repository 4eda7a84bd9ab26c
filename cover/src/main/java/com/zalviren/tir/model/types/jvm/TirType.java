package com.zalviren.tir.model.types.jvm;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.tir.term.executable.Term;

import java.lang.reflect.Field;
import javax.annotation.Nullable;

/** A type as the test generators see it. Every type term is one. */
public interface TirType extends TypeFactory {

  /** The type {@code void}. */
  Term VOID = Term.of(void.class);

  /** The type of the class; the raw type of a generic class. */
  static Term of(final Class<?> type) {
    return Term.of(type);
  }

  /** The name of the class of the type. */
  ClassName getClassDescriptor();

  /** The type as a reader knows it, such as {@code java.util.List<java.lang.String>}. */
  String getDisplayName();

  Term getErasure();

  /** The field of the class or of a superclass, or null if there is none. */
  @Nullable
  Field getField(String name);

  Class<?> getJavaClass();

  Class<?> getRawClass();

  Class<?> getTypeClass();

  /** The JVM descriptor of the erased type, such as {@code Ljava/util/List;}. */
  String getTypeDescriptor();

  /**
   * Whether a value of this type can be passed where the other type is expected: its class is
   * a subclass of the other's, or one is the box of the other.
   */
  boolean isCompatibleWith(TirType other);
}
