package com.zalviren.tir;

import com.zalviren.tir.quality.TestQualityRating;

import javax.annotation.Nullable;

/** A test case to write, with the quality rating it got. */
public final class TestContext {

  public final TestCase model;
  @Nullable public final TestQualityRating rating;

  /** A context of no test yet, without a rating, for the tests of a plan to be put in. */
  public TestContext() {
    this(null, null);
  }

  public TestContext(final TestCase model, @Nullable final TestQualityRating rating) {
    this.model = model;
    this.rating = rating;
  }
}
