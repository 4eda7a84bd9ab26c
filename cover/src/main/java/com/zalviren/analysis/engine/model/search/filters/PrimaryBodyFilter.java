package com.zalviren.analysis.engine.model.search.filters;

import com.zalviren.cover.commons.reflect.MethodIdentifier;

import java.util.function.Predicate;

/**
 * Stand-in for the primary body filter of the symbolic method search, which picks the methods
 * whose bodies the search models. The search is not part of this build (see MethodSearcher), so no
 * method passes.
 */
public final class PrimaryBodyFilter {
  public static final Predicate<MethodIdentifier> PREDICATE = method -> false;

  private PrimaryBodyFilter() {}
}
