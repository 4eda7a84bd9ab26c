package com.zalviren.tir.steps;

/** A parameter of a lambda. */
public interface ParameterStep {
}
