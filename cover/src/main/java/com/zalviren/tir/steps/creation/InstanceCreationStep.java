package com.zalviren.tir.steps.creation;

/** A step that makes a new instance with a constructor. */
public interface InstanceCreationStep {
}
