package com.zalviren.tir.term.executable;

import com.zalviren.tir.model.types.core.WildcardType;

import com.zalviren.tir.g.c.a.WildcardModel;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/** A wildcard type argument: {@code ?}, {@code ? extends T} or {@code ? super T}. */
public final class WildcardTypeTerm extends Term implements WildcardModel, WildcardType {

  private final List<Term> upperBounds;
  private final List<Term> lowerBounds;

  WildcardTypeTerm(final List<Term> upperBounds, final List<Term> lowerBounds) {
    this.upperBounds = Collections.unmodifiableList(upperBounds);
    this.lowerBounds = Collections.unmodifiableList(lowerBounds);
  }

  /** {@code ? extends} the given bounds; no bounds gives {@code ?}. */
  public static WildcardTypeTerm withUpperBounds(final List<Term> bounds) {
    return new WildcardTypeTerm(bounds, Collections.emptyList());
  }

  /** {@code ? super} the bound. */
  public static WildcardTypeTerm withLowerBound(final Term bound) {
    return new WildcardTypeTerm(Collections.emptyList(), Collections.singletonList(bound));
  }

  @Override
  public <R> R accept(final TypeTermVisitor<R> visitor) {
    return visitor.visitWildcardTypeTerm(this);
  }

  /** The upper bounds other than Object. */
  public List<Term> getUpperBounds() {
    return upperBounds;
  }

  public Optional<Term> getUpperBound() {
    return upperBounds.stream().findFirst();
  }

  public Optional<Term> getLowerBound() {
    return lowerBounds.stream().findFirst();
  }

  @Override
  public Optional<TypeModel> extendsBound() {
    return getUpperBound().map(TypeModel.class::cast);
  }

  @Override
  public List<TypeModel> bounds() {
    return new ArrayList<>(lowerBounds.isEmpty() ? upperBounds : lowerBounds);
  }

  @Override
  public Term[] subterms() {
    return lowerBounds.isEmpty()
        ? upperBounds.toArray(new Term[0])
        : lowerBounds.toArray(new Term[0]);
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof WildcardTypeTerm
        && upperBounds.equals(((WildcardTypeTerm) other).upperBounds)
        && lowerBounds.equals(((WildcardTypeTerm) other).lowerBounds);
  }

  @Override
  public int hashCode() {
    return Objects.hash(upperBounds, lowerBounds);
  }

  @Override
  public String toString() {
    if (!lowerBounds.isEmpty()) {
      return "? super " + lowerBounds.get(0);
    }
    if (!upperBounds.isEmpty()) {
      return upperBounds.stream().map(Object::toString)
          .collect(Collectors.joining(" & ", "? extends ", ""));
    }
    return "?";
  }
}
