package com.zalviren.tir;

import com.zalviren.cover.commons.naming.NameGenerator;
import com.zalviren.tir.types.model.core.TypeModel;

/** Makes the fields of test classes. */
public final class FieldDefinitions {

  private FieldDefinitions() {
  }

  /** Same as {@link FieldSpec#create}. */
  public static FieldSpec create(final TypeModel type, final NameGenerator names,
      final AnnotationEntry[] annotations) {
    return FieldSpec.create(type, names, annotations);
  }
}
