package com.zalviren.tir;

import com.zalviren.tir.model.loading.ClassLoaderTypes;

/** A {@link TirFactory} whose values other factories build on. */
public class ProofFactory extends TirFactory {

  protected ProofFactory(final ClassLoaderTypes types) {
    super(types);
  }

  public static ProofFactory create(final ClassLoaderTypes types) {
    return new ProofFactory(types);
  }
}
