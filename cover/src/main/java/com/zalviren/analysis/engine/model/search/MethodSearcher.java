package com.zalviren.analysis.engine.model.search;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.ResolvedMethod;
import com.zalviren.cover.commons.system.Deadline;
import com.zalviren.index.MethodIndex;

import java.util.Optional;
import java.util.function.Function;

/**
 * Stand-in for the symbolic method search, which would model the body of a method (resolved to
 * its implementation by the resolver) and solve for argument values that drive its paths. That
 * solver is not part of this build: the search finds no model, so its callers build no
 * candidates from model values.
 */
public class MethodSearcher {

  /** The model of the first implementation of the method; always empty here. */
  public Optional<Prover> find(final MethodIdentifier method, final Deadline deadline,
      final Function<MethodIdentifier, Optional<ResolvedMethod>> resolver,
      final MethodIndex index) {
    return Optional.empty();
  }

  /** The model of any implementation of the method; always empty here. */
  public Optional<Prover> findAny(final MethodIdentifier method, final Deadline deadline,
      final Function<MethodIdentifier, Optional<ResolvedMethod>> resolver,
      final MethodIndex index) {
    return Optional.empty();
  }
}
