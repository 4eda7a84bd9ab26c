package com.zalviren.tir;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The Spring context a test runs in: the configuration classes and the XML locations it is built
 * from. A context given explicitly is kept as it is.
 */
public class SpringContextSpec {

  private final List<Class<?>> classes = new ArrayList<>();
  private final Set<String> locations = new LinkedHashSet<>();
  private final boolean explicit;

  protected SpringContextSpec(final Collection<? extends Class<?>> classes,
      final Collection<String> locations, final boolean explicit) {
    this.classes.addAll(classes);
    this.locations.addAll(locations);
    this.explicit = explicit;
  }

  /** Whether the context was given explicitly, so no classes are chosen for it. */
  public boolean isExplicit() {
    return explicit;
  }

  public List<Class<?>> getClasses() {
    return classes;
  }

  public Set<String> getLocations() {
    return locations;
  }

  /** Replaces the configuration classes. */
  public void setClasses(final List<Class<?>> newClasses) {
    classes.clear();
    classes.addAll(newClasses);
  }
}
