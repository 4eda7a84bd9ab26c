package com.zalviren.tir.types.signature.model;

import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.term.executable.WildcardTypeTerm;

import java.util.Collections;

/** Types of bean signatures. */
public final class TypeExprs {

  /** Any type: the wildcard {@code ?}. */
  public static final WildcardTypeTerm ANY =
      WildcardTypeTerm.withUpperBounds(Collections.singletonList(Term.of(Object.class)));

  private TypeExprs() {
  }
}
