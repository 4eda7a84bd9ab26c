package com.zalviren.cover.commons.spring;

import com.zalviren.cover.commons.framework.SpringFramework;
import com.zalviren.cover.commons.reflect.ClassName;

/** The classes of Spring's test support by which a test's MockMvc request is recognised. */
public final class SpringTestClasses {

  /** The classes of the Spring framework itself. */
  public static final SpringTestClasses DEFAULT = new SpringTestClasses(SpringFramework.CANONICAL);

  private final SpringFramework spring;

  private SpringTestClasses(SpringFramework spring) {
    this.spring = spring;
  }

  /** The builder of a MockMvc request. */
  public ClassName requestBuilder() {
    return new ClassName(
        spring.getPackagePrefix() + ".test.web.servlet.request", "MockHttpServletRequestBuilder");
  }

  /** MockMvc, which performs the request. */
  public ClassName mockMvc() {
    return new ClassName(spring.getPackagePrefix() + ".test.web.servlet", "MockMvc");
  }
}
