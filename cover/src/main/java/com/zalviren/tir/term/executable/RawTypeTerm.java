package com.zalviren.tir.term.executable;

/**
 * Stands for a type argument that is left out, as in a raw type. Any type can take its place.
 */
public final class RawTypeTerm extends Term {

  public static final RawTypeTerm INSTANCE = new RawTypeTerm();

  private RawTypeTerm() {
  }

  @Override
  public <R> R accept(final TypeTermVisitor<R> visitor) {
    return visitor.visitRawTypeTerm(this);
  }

  @Override
  public String toString() {
    return "raw";
  }
}
