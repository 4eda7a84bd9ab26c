package com.zalviren.cover.provider;

import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.Collections;
import java.util.List;

/**
 * Base of the value providers: each answers only contexts of the class it names, and builds its
 * values from the types of the user class loader.
 *
 * @param <C> the context the provider reads
 */
public abstract class AbstractValueProvider<C> implements ResultMatcherSettings {
  protected final ClassLoaderTypes types;

  protected AbstractValueProvider(ClassLoaderTypes types) {
    this.types = types;
  }

  /** The class of context this provider answers; any other context gets no values. */
  protected Class<?> getValueClass() {
    return Object.class;
  }

  /** The candidates, each an {@link ObjectProviderResult}, for the type in the context. */
  protected abstract List generateValues(Term type, C context);

  @Override
  @SuppressWarnings("unchecked")
  public List<ObjectProviderResult> provide(TypeModel type, Object context) {
    // Every type model is a type term.
    return getValueClass().isInstance(context)
        ? generateValues((Term) type, (C) context)
        : Collections.emptyList();
  }
}
