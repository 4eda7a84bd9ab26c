package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassName;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The {@code @ContextConfiguration} of a Spring test: its classes, or its XML locations. A
 * configuration made of locations is fixed: classes are not added to it.
 */
public class ContextConfiguration extends SpringContextSpec {

  private final List<ClassName> classIdentifiers = new java.util.ArrayList<>();

  private ContextConfiguration(final Collection<? extends Class<?>> classes,
      final Collection<String> locations) {
    super(classes, locations, !locations.isEmpty());
  }

  public static ContextConfiguration empty() {
    return new ContextConfiguration(Collections.emptyList(), Collections.emptyList());
  }

  public static ContextConfiguration ofClasses(final Class<?>[] classes) {
    return new ContextConfiguration(Arrays.asList(classes), Collections.emptyList());
  }

  public static ContextConfiguration fromLocations(final List<String> locations) {
    return new ContextConfiguration(Collections.emptyList(), locations);
  }

  public boolean hasLocations() {
    return !getLocations().isEmpty();
  }

  /** Same as {@link #hasLocations()}: classes are not added to a configuration of locations. */
  public boolean isFixed() {
    return hasLocations();
  }

  public boolean isEmpty() {
    return getClasses().isEmpty() && getLocations().isEmpty() && classIdentifiers.isEmpty();
  }

  public boolean containsClass(final Class<?> cls) {
    return getClasses().contains(cls);
  }

  /** Same as {@link #containsClass(Class)}. */
  public boolean contains(final Class<?> cls) {
    return containsClass(cls);
  }

  /** Adds the class, once; whether it was added. */
  public boolean addClass(final Class<?> cls) {
    if (containsClass(cls)) {
      return false;
    }
    getClasses().add(cls);
    return true;
  }

  /** Adds the classes not yet there; whether any was added. */
  public boolean addClasses(final Class<?>[] classes) {
    return addClasses(Arrays.asList(classes));
  }

  /** Same as {@link #addClasses(Class[])}. */
  public boolean addClasses(final List<? extends Class<?>> classes) {
    boolean added = false;
    for (final Class<?> cls : classes) {
      added |= addClass(cls);
    }
    return added;
  }

  /** Same as {@link #addClasses(List)}. */
  public boolean addAllClasses(final List<? extends Class<?>> classes) {
    return addClasses(classes);
  }

  /** Adds classes by name, for classes the test's class loader loads. */
  public void addClassIdentifiers(final List<ClassName> names) {
    classIdentifiers.addAll(names);
  }

  /** The classes, locations and class names, as the analysis reports them. */
  public Map<String, Object> getParameters() {
    final Map<String, Object> parameters = new LinkedHashMap<>();
    parameters.put("classes", getClasses().stream().map(Class::getName).collect(Collectors.toList()));
    parameters.put("locations", new java.util.ArrayList<>(getLocations()));
    parameters.put("classNames", classIdentifiers.stream().map(ClassName::toString).collect(Collectors.toList()));
    return parameters;
  }
}
