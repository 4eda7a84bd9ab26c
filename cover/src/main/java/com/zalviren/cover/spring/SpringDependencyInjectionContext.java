/*
 * Resolves the beans that a generated test's dependency fields need from a Spring application
 * context, and records each result under the field's name. registerMockBean is the entry point for
 * each field: it takes an optional bean name from the field's MOCK_BEAN annotation, resolves
 * through resolveBean, stores the result in beans, and prepares the bean as a mock when the field
 * is a mock bean. resolveBean tries a lookup by name first and then a lookup by type, where list,
 * set and string-keyed map types are collected rather than matched directly. start and stop pass
 * through to the optional lifecycle.
 */
package com.zalviren.cover.spring;

import com.zalviren.cover.commons.config.SpringTypeConfiguration;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.tir.AnnotationKind;
import com.zalviren.tir.AnnotationValue;
import com.zalviren.tir.Dependency;
import com.zalviren.tir.DependencyField;
import com.zalviren.tir.injection.DependencyInjectionContext;
import com.zalviren.tir.injection.lifecycle.ContextLifecycle;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class SpringDependencyInjectionContext implements DependencyInjectionContext {

  private static Logger log = LoggerFactory.getLogger(SpringDependencyInjectionContext.class);

  @Nullable
  private ContextLifecycle lifecycle;

  private ApplicationContext applicationContext;

  /**
   * Keyed by field name in insertion order, so getBeans yields beans in registration order. A
   * second field with the same name replaces the first, and an unresolved field is stored with a
   * null value.
   */
  private final Map<String, Object> beans;

  public SpringDependencyInjectionContext(@Nullable ContextLifecycle lifecycle, ApplicationContext applicationContext) {
    this.lifecycle = lifecycle;
    this.applicationContext = applicationContext;
    this.beans = new LinkedHashMap<>();
  }

  /**
   * Returns the map's live values view, so later registrations show up in a collection obtained
   * earlier.
   */
  public final Collection<Object> getBeans() {
    return beans.values();
  }

  public final Object registerMockBean(DependencyField important, MockitoProxy mockitoProxy) {
    // The name comes only from the first MOCK_BEAN annotation, and only when its "name" parameter
    // is a string value. In every other case it is null, and resolveBean then goes straight to the
    // lookup by type.
    String name = important.getAnnotations().stream()
        .filter(attribute -> attribute.getKind() == AnnotationKind.MOCK_BEAN)
        .findFirst()
        .map(attribute -> attribute.getParameters().get("name"))
        .filter(value -> value instanceof AnnotationValue.StringValue)
        .map(value -> ((AnnotationValue.StringValue) value).getValue())
        .orElse(null);
    Object mockBean = resolveBean(new Dependency(important.getType(), name));
    // Stored even when null, so the field still appears in getBeans.
    beans.put(important.getName(), mockBean);
    // Reset and listener setup apply only to MOCK_BEAN fields whose bean was found, so the caller
    // must pass a non-null mockitoProxy in that case.
    if (important.getAnnotations().stream().anyMatch(attribute -> attribute.getKind() == AnnotationKind.MOCK_BEAN)
        && mockBean != null) {
      assert mockitoProxy != null : "Expected non-null mockito";
      mockitoProxy.reset(mockBean);
      mockitoProxy.ensureInvocationListener(mockBean, mockitoProxy.getMockInvocationRecorder());
    }
    return mockBean;
  }

  @Override
  @Nullable
  public final Object resolveBean(Dependency dependency) {
    // A lookup by name takes precedence. If getBean fails for that name, the code falls through to
    // the lookup by type instead of giving up.
    if (dependency.beanName != null) {
      Optional<Object> named = findBeanByName(dependency.beanName, applicationContext);
      if (named.isPresent()) {
        return named.get();
      }
    }

    List<Object> results = resolveBeans(dependency.type.getTypeInfo().toReflectType());
    if (results.isEmpty()) {
      log.debug("SpringDependencyInjectionContext: No bean found for type: {}", dependency.type);
      return null;
    }
    // With several candidates, the first one returned by getBeanNamesForType wins, because
    // getBeansForType keeps that order in a LinkedHashMap.
    if (results.size() > 1) {
      log.info(LoggerFactory.getMarker(),
          "SpringDependencyInjectionContext: Multiple definitions exist: {} for type: {} taking the first result.",
          results, dependency.type);
    }
    return results.stream().findFirst().orElse(null);
  }

  /**
   * Turns the context's lookup exception into an empty Optional so resolveBean can fall back to
   * type matching.
   */
  private static Optional<Object> findBeanByName(String name, ApplicationContext applicationContext) {
    try {
      return Optional.of(applicationContext.getBean(name));
    } catch (ApplicationContext.ApplicationContextException e) {
      return Optional.empty();
    }
  }

  /**
   * Parameterized collection types resolve to a single element that holds the beans of the element type. A Map
   * resolves this way only when its key type is String; other Map types fall through to a plain
   * lookup of the Map type itself. The application context type resolves to the wrapped context.
   */
  private List<Object> resolveBeans(Type type) {
    // For a parameterized type, compares the raw type, so List<Foo> is checked as List.
    Type simpleType = type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type;
    if (simpleType.equals(List.class) && type instanceof ParameterizedType) {
      ParameterizedType t = (ParameterizedType) type;
      Type innerType = t.getActualTypeArguments()[0];
      // List<Foo> with two Foo beans gives a one-element result holding an ArrayList of both, and
      // resolveBean returns that list. With no Foo beans the inner list is empty but still
      // non-null, so the dependency counts as resolved.
      return Collections.singletonList(new ArrayList(resolveBeans(innerType)));
    } else if (simpleType.equals(Set.class) && type instanceof ParameterizedType) {
      ParameterizedType t = (ParameterizedType) type;
      Type innerType = t.getActualTypeArguments()[0];
      return Collections.singletonList(new LinkedHashSet(resolveBeans(innerType)));
    } else if (simpleType.equals(Map.class) && type instanceof ParameterizedType) {
      ParameterizedType t = (ParameterizedType) type;
      // Only Map<String, X> is collected, as bean name to bean. Map<Integer, X> leaves this branch
      // and reaches the plain lookup of the Map type below.
      if (t.getActualTypeArguments()[0].equals(String.class)) {
        Type innerType = t.getActualTypeArguments()[1];
        return Collections.singletonList(getBeansForType(applicationContext, innerType));
      }
    } else if (type.getTypeName().equals(
        SpringTypeConfiguration.DEFAULT.applicationContextType().getQualifiedClassName())) {
      // A dependency on the application context type itself receives the wrapped context, not a
      // bean.
      return Collections.singletonList(applicationContext.getWrappedApplicationContext());
    }
    return new ArrayList<>(getBeansForType(applicationContext, type).values());
  }

  /**
   * If the context throws part way through, the names already added are kept and returned. A
   * failure on the first call gives an empty map.
   */
  private static Map<String, Object> getBeansForType(ApplicationContext applicationContext, Type type) {
    Map<String, Object> mapping = new LinkedHashMap<>();
    try {
      for (String name : applicationContext.getBeanNamesForType(type)) {
        mapping.put(name, applicationContext.getBean(name));
      }
    } catch (ApplicationContext.ApplicationContextException ex) {
      // ignored
    }
    return mapping;
  }

  public final void start() {
    // With no lifecycle, start and stop do nothing.
    if (lifecycle != null) {
      lifecycle.start();
    }
  }

  public final void stop() {
    if (lifecycle != null) {
      lifecycle.stop();
    }
  }
}
