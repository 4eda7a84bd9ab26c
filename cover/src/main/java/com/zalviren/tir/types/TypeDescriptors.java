package com.zalviren.tir.types;

import javax.annotation.Nullable;

/** The descriptors and generic signatures of types, as class files write them. */
public final class TypeDescriptors {

  private TypeDescriptors() {}

  /** The JVM descriptor of the erased type, such as {@code Ljava/util/List;}. */
  public static String descriptorOf(final JavaType type) {
    return TypeUtils.descriptorOf(type);
  }

  /** The generic signature of the type; null for a type its descriptor describes fully. */
  @Nullable
  public static String signatureOf(final JavaType type) {
    return TypeUtils.signatureOf(type);
  }
}
