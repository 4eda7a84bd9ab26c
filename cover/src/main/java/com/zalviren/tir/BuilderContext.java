package com.zalviren.tir;

import com.zalviren.tir.model.loading.ClassLoaderTypes;

/** What a {@link TestBuilder} is made with: the types of the test. */
public class BuilderContext extends WriterSettings {

  protected BuilderContext(final ClassLoaderTypes types) {
    super(types);
  }

  public static BuilderContext of(final TypeContext types) {
    return new BuilderContext(types.types());
  }
}
