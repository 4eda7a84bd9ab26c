package com.zalviren.cover.provider;

import com.zalviren.tir.types.model.core.TypeModel;

import java.util.List;

/**
 * A source of concrete types to instantiate where a type is asked for: its implementations,
 * subtypes or the type itself, ranked.
 */
public interface TypeProvider {

  /** The types to use for the asked type in the context; empty when this source knows none. */
  List<TypeHint> provide(TypeModel type, Object context);
}
