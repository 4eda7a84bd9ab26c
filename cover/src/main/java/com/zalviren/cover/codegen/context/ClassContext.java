package com.zalviren.cover.codegen.context;

/** The class a test's code is written for, by its internal name (such as {@code a/b/C}). */
public final class ClassContext {

  private final String descriptor;

  public ClassContext(final String descriptor) {
    this.descriptor = descriptor;
  }
}
