/*
 * Joins ExecutionContext, GenerationConfig and GenerationContext into one type and adds no members
 * of its own.
 */
package com.zalviren.fuzztest.engine;

public interface FuzzTestComponents
    extends ExecutionContext, GenerationConfig, GenerationContext {}
