package com.zalviren.tir;

import com.zalviren.tir.model.loading.ClassLoaderTypes;

/** What a {@link TestCaseWriter} is made with: the types of the test. */
public class WriterSettings {

  private final ClassLoaderTypes types;

  protected WriterSettings(final ClassLoaderTypes types) {
    this.types = types;
  }

  public static WriterSettings of(final ClassLoaderTypes types) {
    return new WriterSettings(types);
  }

  public ClassLoaderTypes getTypes() {
    return types;
  }
}
