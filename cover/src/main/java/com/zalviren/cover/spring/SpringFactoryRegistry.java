/*
 * Groups the injection sources found for each bean dependency of a class. create fills the
 * registry in one pass, and callers then read it through keys and valuesFor.
 */
package com.zalviren.cover.spring;

import com.zalviren.cover.commons.adt.MultiMap;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;
import com.zalviren.tir.types.model.core.TypeModel;
import com.zalviren.tir.types.JavaType;

import java.util.List;
import java.util.Set;

/** Associates bean dependencies with the sources that can supply them. */
public final class SpringFactoryRegistry {

  /**
   * One key can hold several sources, added by separate scans.
   */
  private MultiMap<BeanDependency, InjectionSource> factoriesByKey =
      new MultiMap<>();

  private void addAll(List<Pair<BeanDependency, InjectionSource>> factories) {
    for (Pair<BeanDependency, InjectionSource> item : factories) {
      factoriesByKey.put(item.first, item.second);
    }
  }

  public final Set<BeanDependency> keys() {
    return factoriesByKey.asMap().keySet();
  }

  public final List<InjectionSource> valuesFor(BeanDependency key) {
    return factoriesByKey.get(key);
  }

  /** Collects the bean dependencies of the fields, constructors and methods of the given class */
  @DoesNotCallUserCode
  public static SpringFactoryRegistry create(
      TypeModel clazz, SpringFactories springFactories) {
    // The scans run in this order: annotated fields, fields, constructor parameters, method
    // parameters. The type model must be a JavaType, or the cast throws ClassCastException.
    SpringFactoryRegistry factoryRegistry = new SpringFactoryRegistry();
    factoryRegistry.addAll(BeanDependency.fromAnnotatedFields((JavaType) clazz, springFactories));
    factoryRegistry.addAll(BeanDependency.fromFields((JavaType) clazz, springFactories));
    factoryRegistry.addAll(BeanDependency.fromConstructorParameters((JavaType) clazz, springFactories));
    factoryRegistry.addAll(BeanDependency.fromMethodParameters((JavaType) clazz, springFactories));
    return factoryRegistry;
  }
}
