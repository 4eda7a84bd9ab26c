package com.zalviren.cover.di.spring;

import com.zalviren.tir.model.types.jvm.TirType;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * The Spring test set-up of a component configured by its annotations: the component class is
 * the context configuration. It resolves the component and the types the context mocks.
 */
public final class SpringFrameworkAttribute implements SpringTestAttribute {

  private final SpringComponentModel component;
  private final Predicate<TirType> mocked;

  private SpringFrameworkAttribute(final SpringComponentModel component, final Predicate<TirType> mocked) {
    this.component = component;
    this.mocked = mocked;
  }

  /** The set-up for the component; the types the predicate accepts are mocked. */
  public static SpringFrameworkAttribute create(
      final SpringComponentModel component, final Predicate<TirType> mocked) {
    return new SpringFrameworkAttribute(component, mocked);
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
    return Collections.emptyList();
  }
}
