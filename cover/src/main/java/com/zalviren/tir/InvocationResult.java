package com.zalviren.tir;

/** A test case as the object providers hand it around. Every test case is one. */
public interface InvocationResult {
}
