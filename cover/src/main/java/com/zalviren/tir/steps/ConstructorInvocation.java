package com.zalviren.tir.steps;

/** A call of a constructor. */
public interface ConstructorInvocation {
}
