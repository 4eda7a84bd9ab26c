package com.zalviren.fuzztest.generator.reactive.web;

import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

/** A controller method as a reactive test calls it: on the application's port, under its path. */
public final class Endpoint {
  private final ExecutableInvocation method;
  private final String baseUrl;

  private Endpoint(final ExecutableInvocation method, final String baseUrl) {
    this.method = method;
    this.baseUrl = baseUrl;
  }

  /** The endpoint of the controller method, served on this machine at the port under the path. */
  public static Endpoint create(
      final ExecutableInvocation method, final String contextPath, final int port) {
    return new Endpoint(method, "http://localhost:" + port + contextPath);
  }
}
