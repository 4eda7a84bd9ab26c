package com.zalviren.tir;

/** Stands for no framework: the test uses plain Java. */
public final class NoFramework extends PlainAttribute implements Framework {

  @Override
  public boolean equals(final Object other) {
    return other instanceof NoFramework;
  }

  @Override
  public int hashCode() {
    return NoFramework.class.hashCode();
  }

  @Override
  public String toString() {
    return "no framework";
  }
}
