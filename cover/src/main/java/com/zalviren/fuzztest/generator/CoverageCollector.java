package com.zalviren.fuzztest.generator;

import com.zalviren.cover.provider.CallProvider;
import com.zalviren.cover.provider.CallResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import java.util.List;

/**
 * Gathers the paths through a method: the ways the call provider finds to instantiate and call
 * it.
 */
public final class CoverageCollector {

  private CoverageCollector() {}

  /** pathCounter is the path length limit for the query. */
  public static List<CallResult> collectPaths(
      ExecutableInvocation parentCall, CallProvider source, int pathCounter) {
    return source.provide(parentCall, ProviderContext.<ProviderContext>builder(pathCounter, parentCall).build());
  }
}
