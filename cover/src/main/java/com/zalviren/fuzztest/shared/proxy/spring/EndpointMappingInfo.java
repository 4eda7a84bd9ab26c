/*
 * Holds an endpoint's optional method, its path and the MIME types it consumes, with read
 * accessors only.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

import java.util.Optional;

import javax.annotation.Nullable;

public class EndpointMappingInfo {
  private Optional<String> method;
  private String path;
  private String[] consumesMime;

  /**
   * Leaves the method empty, just as passing null to the other constructor does.
   */
  public EndpointMappingInfo(String path, String[] consumesMime) {
    this.method = Optional.empty();
    this.path = path;
    this.consumesMime = consumesMime;
  }

  public EndpointMappingInfo(@Nullable String method, String path, String[] consumesMime) {
    // A null method becomes an empty Optional; any other value is lower-cased, so "GET" is stored
    // as "get".
    this.method = Optional.ofNullable(method).map(String::toLowerCase);
    this.path = path;
    this.consumesMime = consumesMime;
  }

  public Optional<String> getMethod() {
    return method;
  }

  public String getPath() {
    return path;
  }

  public String[] getConsumesMime() {
    return consumesMime;
  }
}
