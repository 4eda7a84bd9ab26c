package com.zalviren.tir;

import com.zalviren.tir.model.loading.ClassLoaderTypes;

/** What a {@link TestFileWriter} is made with: the types of the test file. */
public class TestFileSpec extends WriterSettings {

  protected TestFileSpec(final ClassLoaderTypes types) {
    super(types);
  }

  public static TestFileSpec create(final ClassLoaderTypes types) {
    return new TestFileSpec(types);
  }
}
