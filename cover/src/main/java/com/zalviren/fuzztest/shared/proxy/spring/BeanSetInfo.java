/*
 * Gathers bean requirements given as a name, a class, or both. Insertion-ordered sets drop
 * duplicates for each kind, while a list records every accepted call.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Supports collecting bean "requirements".
 */
public class BeanSetInfo {
  private final Set<Class<?>> beanTypes = new LinkedHashSet<>();
  private final Set<String> beanNames = new LinkedHashSet<>();
  private final Set<String> nameOnlyBeans = new LinkedHashSet<>();
  private final List<Map.Entry<String, Class<?>>> allBeans
      = new ArrayList<>();

  /**
   * A call with both arguments null is ignored; otherwise the pair is logged, the name goes to
   * beanNames, and the class goes to beanTypes. For example, add("a", null) fills only beanNames
   * and nameOnlyBeans.
   */
  public void add(@Nullable String name, @Nullable Class<?> clazz) {
    if (name == null && clazz == null) {
      return;
    } else {
      allBeans.add(new AbstractMap.SimpleImmutableEntry<>(name, clazz));
    }
    if (name != null) {
      beanNames.add(name);
      if (clazz != null) {
        beanTypes.add(clazz);
      } else {
        nameOnlyBeans.add(name);
      }
    } else {
      if (clazz != null) {
        beanTypes.add(clazz);
      }
    }
  }

  /**
   * Returns the internal set itself, so edits made by the caller change this object.
   */
  public Set<String> getNameOnlyBeans() {
    return nameOnlyBeans;
  }

  public Set<Class<?>> getBeanTypes() {
    return beanTypes;
  }

  public Set<String> getBeanNames() {
    return beanNames;
  }

  private List<Map.Entry<String, Class<?>>> getAllBeans() {
    return allBeans;
  }

  public boolean isEmpty() {
    return allBeans.isEmpty();
  }
}
