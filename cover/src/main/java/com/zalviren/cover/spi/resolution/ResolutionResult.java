/*
 * Reports whether resolution succeeded, with optional names and resulting test case, each
 * nullable.
 */
package com.zalviren.cover.spi.resolution;

import com.zalviren.tir.InvocationResult;

import java.util.List;

import javax.annotation.Nullable;

public interface ResolutionResult {

  boolean isResolved();

  @Nullable
  List<String> getNames();

  @Nullable
  InvocationResult getTestCase();
}
