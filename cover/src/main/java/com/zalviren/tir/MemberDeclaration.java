package com.zalviren.tir;

import com.zalviren.tir.types.model.core.TypeModel;

import java.util.List;

/** A field the test class declares, with its annotations. */
public class MemberDeclaration extends FieldEntry {

  public MemberDeclaration(final String name, final TypeModel type, final List<? extends AnnotationSpec> annotations) {
    super(name, type, annotations);
  }

  /** Whether the field carries an annotation of the kind. */
  public boolean hasAnnotation(final AnnotationKind kind) {
    return getAnnotations().stream().anyMatch(annotation -> annotation.getKind() == kind);
  }
}
