package com.zalviren.tir.steps;

/** The instance of the test class. */
public interface SelfReferenceStep {
}
