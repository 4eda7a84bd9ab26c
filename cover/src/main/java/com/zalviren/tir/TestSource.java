package com.zalviren.tir;

/** The test to write as source: the test case it encodes. */
public final class TestSource {

  public final CoveringSet encoded;

  public TestSource(final CoveringSet encoded) {
    this.encoded = encoded;
  }
}
