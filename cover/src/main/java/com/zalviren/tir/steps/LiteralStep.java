package com.zalviren.tir.steps;

/** A constant value, written as a literal. */
public interface LiteralStep {
}
