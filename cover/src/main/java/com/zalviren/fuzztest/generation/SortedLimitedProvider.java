package com.zalviren.fuzztest.generation;

import com.zalviren.cover.commons.functional.Predicates;
import com.zalviren.cover.provider.TypeHint;
import com.zalviren.cover.provider.TypeProvider;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Filter for arrangement instantiation. This adapter combines several providers, sorts their
 * candidates in reverse order, drops candidates whose code has the same hash code and keeps
 * at most a fixed number of them.
 */
public final class SortedLimitedProvider implements TypeProvider {

  private List<TypeProvider> providers = new ArrayList<>();
  private final int limit;

  /**
   * Creates a provider adapter that returns the max candidates for each hole.
   *
   * @param arrangeLimit not used; at most 10 candidates are kept
   */
  public SortedLimitedProvider(final int arrangeLimit) {
    this.limit = 10;
  }

  public final void addProvider(final TypeProvider provider) {
    providers.add(provider);
  }

  @Override
  public final List<TypeHint> provide(
      final TypeModel expectedType, final Object constraints) {
    // Candidates from all providers are sorted highest first. Of candidates whose code shares a
    // hash code, only the first in that order is kept. The limit applies after this step.
    return providers.stream()
        .flatMap(provider -> provider.provide(expectedType, constraints).stream())
        .sorted(Comparator.reverseOrder())
        // Filters candidate instantiations whose code has the same hash code
        .filter(Predicates.distinctByKey(candidate -> candidate.type.hashCode()))
        .limit(limit)
        .collect(Collectors.toList());
  }
}
