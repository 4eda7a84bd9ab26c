package com.zalviren.tir.quality;

/** A unit test of a Spring component that does not use Spring: its dependencies are mocked. */
public final class NoSpringUnitTestRating extends TestQualityRating {
}
