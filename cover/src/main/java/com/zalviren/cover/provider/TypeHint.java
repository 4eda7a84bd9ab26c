package com.zalviren.cover.provider;

import com.zalviren.tir.types.model.core.TypeModel;

/**
 * A type offered by a {@link TypeProvider}, its rank (higher is preferred) and the provider.
 */
public final class TypeHint implements Comparable<TypeHint> {
  public final TypeModel type;
  public final int rank;
  public final TypeProvider provider;

  public TypeHint(TypeModel type, int rank, TypeProvider provider) {
    this.type = type;
    this.rank = rank;
    this.provider = provider;
  }

  @Override
  public int compareTo(TypeHint other) {
    return Integer.compare(rank, other.rank);
  }

  @Override
  public String toString() {
    return type + " (" + rank + ")";
  }
}
