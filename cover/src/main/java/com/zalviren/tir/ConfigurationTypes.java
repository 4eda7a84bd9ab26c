package com.zalviren.tir;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The property files that configuration classes bring into a Spring test context. */
public final class ConfigurationTypes {

  private static final String PROPERTY_SOURCE = "org.springframework.context.annotation.PropertySource";
  private static final String PROPERTY_SOURCES = "org.springframework.context.annotation.PropertySources";

  private ConfigurationTypes() {}

  /**
   * The locations that the {@code @PropertySource} annotations of the classes name, in the order
   * of the classes and their annotations, each once. The annotations are read by name, since
   * Spring is loaded by the project's class loader.
   */
  public static List<String> of(final List<Class<?>> classes) {
    final Set<String> locations = new LinkedHashSet<>();
    for (final Class<?> type : classes) {
      for (final Annotation annotation : type.getAnnotations()) {
        final String name = annotation.annotationType().getName();
        if (PROPERTY_SOURCE.equals(name)) {
          addValues(annotation, locations);
        } else if (PROPERTY_SOURCES.equals(name)) {
          final Object nested = call(annotation, "value");
          if (nested instanceof Annotation[]) {
            for (final Annotation source : (Annotation[]) nested) {
              addValues(source, locations);
            }
          }
        }
      }
    }
    return new ArrayList<>(locations);
  }

  private static void addValues(final Annotation source, final Set<String> locations) {
    final Object values = call(source, "value");
    if (values instanceof String[]) {
      for (final String value : (String[]) values) {
        locations.add(value);
      }
    }
  }

  private static Object call(final Annotation annotation, final String element) {
    try {
      final Method method = annotation.annotationType().getMethod(element);
      method.setAccessible(true);
      return method.invoke(annotation);
    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException
        | RuntimeException e) {
      return null;
    }
  }
}
