package com.zalviren.cover.analysis;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.MethodHandleSets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Methods under test to be analyzed by the analysis engine. */
public class MethodsUnderTest {

  /** The list of methods under test. */
  public final List<MethodIdentifier> methods;

  /**
   * Construct a list of methods under test.
   *
   * <p>Methods contained in the set returned by {@link MethodHandleSets#excluded(List)} are left
   * out.
   *
   * @param methods a list of methods under test
   */
  public MethodsUnderTest(final List<MethodIdentifier> methods) {
    // This is checked only when assertions are enabled. With them off, an empty list is passed to
    // excluded() unchecked.
    assert !methods.isEmpty() : "non-empty methods under test expected";

    final Set<MethodIdentifier> uniqueMethodSet = MethodHandleSets.excluded(methods);
    // Input order is kept. Every handle found in the excluded set is dropped, including all its
    // repeats.
    this.methods = methods.stream().filter(m -> !uniqueMethodSet.contains(m)).collect(Collectors.toList());
  }
}
