package com.zalviren.tir;

import com.zalviren.tir.model.loading.ClassLoaderTypes;

/** The writer that turns a generated call with its arrange steps into a test body. */
public class TestConverter extends TestWriter {

  protected TestConverter(final ClassLoaderTypes types) {
    super(types);
  }

  public static TestConverter create(final ClassLoaderTypes types) {
    return new TestConverter(types);
  }
}
