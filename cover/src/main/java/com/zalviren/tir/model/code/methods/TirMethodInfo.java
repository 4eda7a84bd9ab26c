package com.zalviren.tir.model.code.methods;

/** A class type as the owner of the methods the fuzz engine matches. */
public interface TirMethodInfo {

  /** The class of the type. */
  Class<?> getOwnerClass();
}
