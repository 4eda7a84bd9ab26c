package com.zalviren.tir;

import com.zalviren.tir.types.model.core.TypeModel;

import java.util.List;

/** A field of the test class that holds a dependency of the object under test, such as a bean. */
public class DependencyField extends MemberDeclaration {

  public DependencyField(final String name, final TypeModel type, final List<? extends AnnotationSpec> annotations) {
    super(name, type, annotations);
  }
}
