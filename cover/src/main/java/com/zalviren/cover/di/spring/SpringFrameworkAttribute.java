package com.zalviren.cover.di.spring;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.spring.SpringTestConfig;
import com.zalviren.tir.ContextConfiguration;
import com.zalviren.tir.model.types.jvm.TirType;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * The Spring test set-up of a component configured by its annotations, a test configuration that
 * the Spring framework makes the test's context from: the component class is the context
 * configuration. It resolves the component and the types the context mocks.
 */
public final class SpringFrameworkAttribute extends SpringTestConfig implements SpringTestAttribute {

  private final SpringComponentModel component;
  private final Predicate<TirType> mocked;

  private SpringFrameworkAttribute(final SpringComponentModel component, final Predicate<TirType> mocked) {
    super(contextOf(component), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
        new ArrayList<>(), false, false, null, TestKind.REPOSITORY_TEST_KIND, new ArrayList<>(),
        false);
    this.component = component;
    this.mocked = mocked;
  }

  /** The set-up for the component; the types the predicate accepts are mocked. */
  public static SpringFrameworkAttribute create(
      final SpringComponentModel component, final Predicate<TirType> mocked) {
    return new SpringFrameworkAttribute(component, mocked);
  }

  private static ContextConfiguration contextOf(final SpringComponentModel component) {
    ContextConfiguration context = ContextConfiguration.empty();
    context.addClassIdentifiers(Collections.singletonList(ClassName.of(component.getClassName())));
    return context;
  }

  @Override
  public boolean resolves(final TypeModel type) {
    return type instanceof TirType
        && (((TirType) type).getTypeDescriptor().equals(component.getTypeDescriptor())
            || mocked.test((TirType) type));
  }

  @Override
  public List<String> getContextConfigurations() {
    return Collections.singletonList(component.getClassName());
  }

  @Override
  public List<String> getActiveProfiles() {
    return getSpringProfiles();
  }
}
