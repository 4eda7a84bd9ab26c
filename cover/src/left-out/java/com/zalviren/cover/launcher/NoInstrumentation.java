package com.zalviren.cover.launcher;

/**
 * Marker interface for types excluded from the launcher's instrumentation.
 */
public interface NoInstrumentation {

}
