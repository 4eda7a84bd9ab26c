package com.zalviren.tir.quality;

/** How useful a generated test is, as explained to the user in a comment. */
public abstract class TestQualityRating {
}
