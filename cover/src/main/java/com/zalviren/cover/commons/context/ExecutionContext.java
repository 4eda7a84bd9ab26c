package com.zalviren.cover.commons.context;

/** The execution context of one test-writing run, which the runner hands its generator. */
public final class ExecutionContext {}
