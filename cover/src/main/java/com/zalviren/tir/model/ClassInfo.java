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

  /**
   * Whether the class configures a Spring context itself: it carries Spring's
   * {@code @Configuration}, directly or through annotations that carry it, such as
   * {@code @SpringBootApplication}. Annotations are compared by name, since Spring is loaded by the
   * project's class loader.
   */
  default boolean isContextClass() {
    final java.util.Deque<Class<?>> pending = new java.util.ArrayDeque<>();
    final java.util.Set<Class<?>> seen = new java.util.HashSet<>();
    ((Term) this).findClass().ifPresent(pending::add);
    while (!pending.isEmpty()) {
      for (final java.lang.annotation.Annotation annotation : pending.pop().getAnnotations()) {
        final Class<?> type = annotation.annotationType();
        if ("org.springframework.context.annotation.Configuration".equals(type.getName())) {
          return true;
        }
        if (seen.add(type)) {
          pending.add(type);
        }
      }
    }
    return false;
  }
}
