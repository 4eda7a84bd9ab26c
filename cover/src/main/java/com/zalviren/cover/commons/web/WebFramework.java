package com.zalviren.cover.commons.web;

import com.zalviren.cover.commons.reflect.ClassName;

/**
 * A web test framework whose request builder the fuzzer's request steps call to add headers,
 * parameters and cookies to a request.
 */
public enum WebFramework {
  /** Spring MVC's MockMvc, whose requests are built by MockHttpServletRequestBuilder. */
  MOCK_MVC(
      new ClassName(
          "org.springframework.test.web.servlet.request", "MockHttpServletRequestBuilder"));

  /** The framework the request steps use unless told otherwise. */
  public static final WebFramework DEFAULT = MOCK_MVC;

  private final ClassName requestBuilderClass;

  WebFramework(final ClassName requestBuilderClass) {
    this.requestBuilderClass = requestBuilderClass;
  }

  /** The class whose instances build the framework's requests. */
  public ClassName requestBuilderClass() {
    return requestBuilderClass;
  }
}
