package com.zalviren.tir;

import com.zalviren.tir.model.loading.ClassLoaderTypes;

/** What a {@link TestBodyBuilder} is made with: the types of the test. */
public class TestScope extends WriterSettings {

  protected TestScope(final ClassLoaderTypes types) {
    super(types);
  }

  public static TestScope of(final TypeContext types) {
    return new TestScope(types.types());
  }
}
