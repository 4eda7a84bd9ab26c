package com.zalviren.cover.util.annotations;

/** Annotations the indexer recognises by name. */
public enum KnownAnnotation {
  /** Tags framework helper methods. */
  MARKER("com.zalviren.api.Marker");

  private final String className;

  KnownAnnotation(String className) {
    this.className = className;
  }

  /** The annotation's binary class name, dotted. */
  public String className() {
    return className;
  }
}
