package com.zalviren.tir;

/** An enum constant as a value in a test, named rather than loaded. */
public interface EnumConstant {

  /** The name of the constant. */
  String constantName();

  /** Same as {@link #constantName()}. */
  String name();
}
