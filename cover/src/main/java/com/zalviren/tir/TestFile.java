package com.zalviren.tir;

import com.zalviren.tir.model.loading.ClassLoaderTypes;

/** The writer of the tests of a test file, with the variables they share. */
public class TestFile extends TestWriter {

  protected TestFile(final ClassLoaderTypes types) {
    super(types);
  }

  /** Writes the steps of the variable's value. */
  public void addVariable(final TestVariable variable) {
    include(variable.getValue());
  }
}
