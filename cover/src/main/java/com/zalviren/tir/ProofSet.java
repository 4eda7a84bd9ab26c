package com.zalviren.tir;

import com.zalviren.tir.steps.model.Step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The values a {@link TirFactory} has built, in order, for another factory to build on: the same
 * steps, not copies.
 */
public final class ProofSet {

  private final List<Step> values;

  public ProofSet(final List<Step> values) {
    this.values = Collections.unmodifiableList(new ArrayList<>(values));
  }

  public List<Step> getValues() {
    return values;
  }
}
