package com.zalviren.tir.steps.arrays;

/** An array whose elements are passed one by one to a varargs parameter. */
public interface VarargsArrayStep {
}
