/*
 * Lists the beans to be mocked as pairs of a bean dependency and the injection source that
 * supplies its value. createFieldInjections turns each pair into one FieldInjection by resolving
 * the source against the executable and element context; toJson serializes the pairs. Instances
 * come from the Builder or from fromMockDependencies, which keeps only the dependencies whose type
 * the predicate marks as mockable.
 */
package com.zalviren.cover.spring;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.tir.Dependency;
import com.zalviren.tir.FieldInjection;
import com.zalviren.tir.InjectionAttribute;
import com.zalviren.tir.model.code.classes.ClassModel;
import com.zalviren.tir.model.elements.ElementContext;
import com.zalviren.tir.program.execution.ExecutableUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/** Describes the injections that need to be mocked. */
public final class SpringMockAttribute implements InjectionAttribute {

  /**
   * Pair order is kept, and createFieldInjections yields one injection per pair in that order.
   */
  private final List<Pair<BeanDependency, InjectionSource>> injectionPairs;

  public SpringMockAttribute(List<Pair<BeanDependency, InjectionSource>> injectionPairs) {
    this.injectionPairs = injectionPairs;
  }

  public static final class Builder {

    private final List<Pair<BeanDependency, InjectionSource>> pairs = new ArrayList<>();

    public void add(BeanDependency beanDependency, InjectionSource origin) {
      pairs.add(Pair.of(beanDependency, origin));
    }

    public SpringMockAttribute build() {
      // The builder's own list is stored without copying, so pairs added after build also appear
      // in the attribute.
      return new SpringMockAttribute(pairs);
    }
  }

  public static SpringMockAttribute fromMockDependencies(SpringFactoryRegistry mockDependencies,
                                                         Predicate<ClassModel> isMockType) {
    final Builder mockAttributeBuilder = new Builder();
    for (BeanDependency dependencyMockBean : mockDependencies.keys()) {
      if (isMockType.test(dependencyMockBean.type)) {
        // Any one of the registered sources for the dependency is used; the value is null when it
        // has none.
        InjectionSource origin = mockDependencies.valuesFor(dependencyMockBean).stream()
            .findAny().orElse(null);
        mockAttributeBuilder.add(dependencyMockBean, origin);
      }
    }
    return mockAttributeBuilder.build();
  }

  public List<FieldInjection> createFieldInjections(ExecutableUnit executable, ElementContext t) {
    List<FieldInjection> fieldInjectionList = new ArrayList<>();
    for (Pair<BeanDependency, InjectionSource> injectionPair : injectionPairs) {
      final BeanDependency dependency = injectionPair.first;
      final ClassModel injectableClass = dependency.type;
      // Each source resolves values for the dependency's type info; the result list becomes the
      // FieldInjection's values.
      List injectionValues = injectionPair
          .second.resolve(executable, injectableClass.getTypeInfo(), t);
      FieldInjection injection = new FieldInjection(injectionValues);
      fieldInjectionList.add(injection);
    }
    return fieldInjectionList;
  }

  public boolean hasDependency(ClassModel injectableClass) {
    // Matches by type equality alone; bean names are not considered.
    return injectionPairs.stream().anyMatch(p -> p.first.type.equals(injectableClass));
  }

  public boolean isEmptyAttribute() {
    return false;
  }

  public List<Dependency> getDependencies() {
    // Exposes no dependencies, which fits createContext returning an empty context for this
    // attribute kind.
    return Collections.emptyList();
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    json.put("attributeKind", "SpringFramework");
    JSONArray arr = new JSONArray();
    injectionPairs.forEach(p -> {
      JSONObject pairObj = new JSONObject();
      pairObj.put("dependency", p.first.toJson());
      pairObj.put("injectionPoint", p.second.toJson());
      arr.add(pairObj);
    });
    json.put("toMock", arr);
    return json;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SpringMockAttribute that = (SpringMockAttribute) o;
    return Objects.equals(injectionPairs, that.injectionPairs);
  }

  @Override
  public int hashCode() {
    return Objects.hash(injectionPairs);
  }
}
