package com.zalviren.tir;

import com.zalviren.tir.quality.TestQualityRating;

import javax.annotation.Nullable;

/** A generated test as the analysis reports it: its model, and how useful it is if rated. */
public final class TirTestCase {

  public final TirSpec tir;
  @Nullable public final TestQualityRating qualityRating;

  public TirTestCase(final TirSpec tir, @Nullable final TestQualityRating qualityRating) {
    this.tir = tir;
    this.qualityRating = qualityRating;
  }
}
