package com.zalviren.cover.commons.reflect.descriptor;

/** A type that can be written as its bytecode descriptor, such as {@code Ljava/lang/String;}. */
public interface HasTypeDescriptor {

  /** The bytecode descriptor of the type. */
  String getTypeDescriptor();
}
