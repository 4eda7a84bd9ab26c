package com.zalviren.cover.provider;

import com.zalviren.tir.types.model.core.TypeModel;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * A source of candidate values for a type. Every value provider is one, and so is the ranker that
 * asks a list of them; the engine hands one to whatever needs values.
 */
public interface ResultMatcherSettings {

  /** The candidate values of the type for the context; empty when this source has none. */
  List<ObjectProviderResult> provide(TypeModel type, Object context);

  /** The best-ranked of the candidates {@link #provide} gives, if there is one. */
  default Optional<ObjectProviderResult> provideObject(TypeModel type, Object context) {
    return provide(type, context).stream().max(Comparator.naturalOrder());
  }
}
