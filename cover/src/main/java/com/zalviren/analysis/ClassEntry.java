package com.zalviren.analysis;

/** A class of a {@link ClassRepository}. */
public final class ClassEntry {
  /** The binary name of the class, such as {@code com.example.Outer$Inner}. */
  public final String name;

  public ClassEntry(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
