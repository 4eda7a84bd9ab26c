package com.zalviren.cover.commons.classes;

import com.zalviren.cover.commons.reflect.ClassName;

/** Names of the Spring classes that a Spring test always has in its context. */
public final class KnownClasses {

  public static final KnownClasses DEFAULT = new KnownClasses();

  private static final ClassName CONTEXT =
      new ClassName("org.springframework.context", "ApplicationContext");
  private static final ClassName ENVIRONMENT =
      new ClassName("org.springframework.core.env", "Environment");
  private static final ClassName RESOURCE_LOADER =
      new ClassName("org.springframework.core.io", "ResourceLoader");

  private KnownClasses() {
  }

  public ClassName contextClass() {
    return CONTEXT;
  }

  public ClassName environmentClass() {
    return ENVIRONMENT;
  }

  public ClassName resourceLoaderClass() {
    return RESOURCE_LOADER;
  }
}
