package com.zalviren.tir.steps.special;

/** An argument matcher of a stubbed call. */
public interface MatcherStep {
}
