package com.zalviren.fuzztest.shared.proxy.reactor;

import java.util.Map;

import javax.annotation.Nullable;

/** Used to proxy reactor specification. */
public interface ExchangeResult {

  /**
   * Gets the content-type header from the result.
   */
  @Nullable
  String getResponseHeadersContentType();

  /**
   * Gets a map of the Response Headers from the result.
   */
  Map<String, String> getResponseHeaders();
  
  /**
   * Gets the HttpStatusCode and returns the raw status code value.
   */
  int getRawStatusCode();
}
