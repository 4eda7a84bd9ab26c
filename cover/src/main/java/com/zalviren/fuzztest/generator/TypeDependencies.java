package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.google.common.collect.Multimap;

import java.util.Collection;

/** Collects the dependencies between SUTs. */
public class TypeDependencies {
  /**
   * Keys are SUTs and values are the SUTs that depend on them.
   */
  private final Multimap<MethodIdentifier, MethodIdentifier> dependencies;

  public TypeDependencies(Multimap<MethodIdentifier, MethodIdentifier> dependencies) {
    this.dependencies = dependencies;
  }

  /** Decides if the given SUT has one or more dependents. */
  public boolean hasDependents(ExecutableInvocation target) {
    // Guava's containsKey is true only when the key has at least one value.
    return dependencies.containsKey(target.getMethodId());
  }

  public boolean hasDependents(MethodIdentifier target) {
    return dependencies.containsKey(target);
  }

  /** Decides if the given SUT is a dependency. */
  public boolean isDependency(ExecutableInvocation target) {
    // containsValue searches the values across all keys.
    return dependencies.containsValue(target.getMethodId());
  }

  /** Lists all the SUTs which depend on the given one. */
  public final Collection<MethodIdentifier> getDependents(MethodIdentifier target) {
    // Guava returns a live view that is never null: an empty collection when nothing depends on
    // the target.
    return dependencies.get(target);
  }
}
