package com.zalviren.tir;

import com.zalviren.tir.model.loading.ClassLoaderTypes;

/** The writer of a request scenario's steps. */
public class ScenarioTestWriter extends TestWriter {

  protected ScenarioTestWriter(final ClassLoaderTypes types) {
    super(types);
  }

  public static ScenarioTestWriter create(final ClassLoaderTypes types) {
    return new ScenarioTestWriter(types);
  }
}
