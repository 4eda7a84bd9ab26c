package com.zalviren.cover.launcher;

/** Marker interface for classes that should not be instrumented. */
public interface NoInstrumentation {}
