package com.zalviren.tir;

import com.zalviren.tir.model.loading.ClassLoaderTypes;

/** Same as {@link WriterSettings}. */
public class WriterConfiguration extends WriterSettings {

  protected WriterConfiguration(final ClassLoaderTypes types) {
    super(types);
  }

  public static WriterConfiguration create(final ClassLoaderTypes types) {
    return new WriterConfiguration(types);
  }
}
