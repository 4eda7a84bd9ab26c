package com.zalviren.fuzztest.generator;

import com.zalviren.cover.paths.ExecutionPath;
import com.zalviren.cover.paths.ExplorationQuery;
import com.zalviren.cover.paths.PathQueries;
import com.zalviren.cover.paths.PathSource;
import com.zalviren.tir.expression.MethodCall;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Gathers the paths through a method: all non-exceptional paths and the exceptional paths that
 * contain a matching call.
 */
public final class CoverageCollector {

  /**
   * pathCounter is the path length limit for both queries. The result holds successful paths
   * followed by the filtered exceptional ones, with no deduplication.
   */
  public static List<ExecutionPath> collectPaths(
      ExecutableInvocation parentCall, PathSource source, int pathCounter) {
    BiFunction<ExecutableInvocation, ExplorationQuery, List<ExecutionPath>> getPaths = source::getPaths;
    List<ExecutionPath> paths = new ArrayList<>();
    // Always explore successful paths first
    paths.addAll(
        getPaths.apply(parentCall, PathQueries.builder(pathCounter, parentCall).exceptional(false).build()));
    // Only keep exceptional paths that contain a matching call
    paths.addAll(
        getPaths
            .apply(parentCall, PathQueries.builder(pathCounter, parentCall).exceptional(true).build())
            .stream()
            .filter(CoverageCollector::hasMatchingCall)
            .collect(Collectors.toList()));
    return paths;
  }

  /**
   * True when the solution contains a MethodCall flagged as the target call; collectPaths drops
   * exceptional paths without one.
   */
  public static boolean hasMatchingCall(ExecutionPath path) {
    return path.solution.getExpressions().stream()
        .filter(element -> MethodCall.class.isAssignableFrom(((Object) element).getClass()))
        .map(MethodCall.class::cast)
        .anyMatch(MethodCall::isTargetCall);
  }
}
