package com.zalviren.tir.steps.creation;

/** A step that makes a new array. */
public interface ArrayCreationStep {
}
