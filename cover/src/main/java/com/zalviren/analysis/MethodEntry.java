package com.zalviren.analysis;

import com.zalviren.cover.commons.reflect.MethodIdentifier;

/** A method or constructor of a {@link ClassRepository}, with its access flags. */
public final class MethodEntry extends MethodIdentifier {
  /** The access flags of the method, as the class file gives them. */
  public final int access;

  public MethodEntry(String className, String methodName, String descriptor, int access) {
    super(className, methodName, descriptor);
    this.access = access;
  }
}
