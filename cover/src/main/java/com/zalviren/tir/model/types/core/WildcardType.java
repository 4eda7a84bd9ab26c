package com.zalviren.tir.model.types.core;

import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.term.executable.WildcardTypeTerm;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** A wildcard type argument. Every wildcard term is one. */
public interface WildcardType extends TypeModel {

  /** The wildcard {@code ?}. */
  WildcardTypeTerm UNBOUNDED = WildcardTypeTerm.withUpperBounds(Collections.emptyList());

  /** The wildcard {@code ? extends} the bounds; no bounds give {@code ?}. */
  static WildcardTypeTerm withBounds(final List<?> upperBounds) {
    return WildcardTypeTerm.withUpperBounds(
        upperBounds.stream().map(Term.class::cast).collect(Collectors.toList()));
  }
}
