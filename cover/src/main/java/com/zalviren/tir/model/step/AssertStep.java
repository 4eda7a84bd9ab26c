package com.zalviren.tir.model.step;

/** A step that asserts on the outcome of the test. Every assertion step is one. */
public interface AssertStep {
}
