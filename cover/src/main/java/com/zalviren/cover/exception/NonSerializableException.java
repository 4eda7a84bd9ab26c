package com.zalviren.cover.exception;

/**
 * Marker interface for exceptions which can't be serialized.
 */
public interface NonSerializableException {}
