package com.zalviren.tir;

import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.type.ref.TypeRef;
import com.zalviren.tir.steps.field.StaticFieldGet;
import com.zalviren.tir.types.model.core.TypeModel;

/** The writer the value seeds put a single value into a term with. */
public class TermInjector extends TestWriter {

  protected TermInjector(final ClassLoaderTypes types) {
    super(types);
  }

  public static TermInjector create(final ClassLoaderTypes types) {
    return new TermInjector(types);
  }

  /** A read of the static field of the owner type. */
  public StaticFieldGet fieldReference(final TypeRef owner, final String name, final boolean isStatic) {
    return staticField((TypeModel) owner, name, isStatic);
  }
}
