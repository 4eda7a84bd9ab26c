package com.zalviren.tir.model.type.node;

import com.zalviren.tir.model.ClassDescriptor;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.term.executable.ClassTypeTerm;

/** A class type as the Spring configuration and the providers see it. */
public interface ReferenceType extends TypeFactory, ConcreteType {

  static ClassTypeTerm fromDescriptor(final ClassDescriptor descriptor) {
    return (ClassTypeTerm) descriptor;
  }

  Class<?> javaClass();
}
