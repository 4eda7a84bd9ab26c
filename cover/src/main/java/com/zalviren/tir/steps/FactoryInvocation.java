package com.zalviren.tir.steps;

/** A call of a static method, such as a factory method. */
public interface FactoryInvocation {
}
