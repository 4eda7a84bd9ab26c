package com.zalviren.tir.quality;

/** A skeleton test, to be completed by hand. */
public final class SkeletonRating extends TestQualityRating {
}
