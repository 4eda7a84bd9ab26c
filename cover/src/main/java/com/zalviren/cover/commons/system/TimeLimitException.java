package com.zalviren.cover.commons.system;

/** Thrown by work that runs past its {@link Deadline}. */
public final class TimeLimitException extends RuntimeException {}
