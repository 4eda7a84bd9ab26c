/*
 * Exposes the method identifier, possibly null, and the test case under generation;
 * ProviderContext returns the values given to its builder.
 */
package com.zalviren.cover.provider.source;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.tir.InvocationResult;

import javax.annotation.Nullable;

public interface ProviderSource {

  @Nullable
  MethodIdentifier getMethodIdentifier();

  /** Test case under current test generation. */
  InvocationResult getTestCase();
}
