/*
 * Pairs a TIR spec with its coverage information and a counter, in package-visible fields set by
 * the constructor.
 */
package com.zalviren.fuzztest.generation;

import com.zalviren.cover.instrumentation.coverage.CoverageInformation;
import com.zalviren.tir.TirSpec;

public final class TirRecord {
  TirSpec tir;
  CoverageInformation coverage;
  int counter;

  public TirRecord(TirSpec tir, CoverageInformation coverage, int counter) {
    this.tir = tir;
    this.coverage = coverage;
    this.counter = counter;
  }
}
