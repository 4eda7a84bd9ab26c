package com.zalviren.combiner.combine.symbols;

import com.zalviren.cover.commons.reflect.ClassName;

/** Turns resolved names of annotations and types into class names. */
public final class AnnotationNames {

  private AnnotationNames() {}

  /** The class of a qualified name, its package being the part before the last dot. */
  public static ClassName toClassName(String qualifiedName) {
    int dot = qualifiedName.lastIndexOf('.');
    return dot < 0
        ? new ClassName(ClassName.DEFAULT_PACKAGE, qualifiedName)
        : new ClassName(qualifiedName.substring(0, dot), qualifiedName.substring(dot + 1));
  }
}
