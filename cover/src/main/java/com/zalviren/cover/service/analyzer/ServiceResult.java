package com.zalviren.cover.service.analyzer;

import com.zalviren.cover.commons.reflect.MethodIdentifier;

import java.util.List;

import javax.annotation.Nullable;

/**
 * One result of an analysis request as the analyzer hands it on: the methods it is for, the tests
 * (as patches, or as TIR JSON) or the error, the analysis statistics and the warnings, each
 * message as JSON. The empty result means that the request has no more results.
 */
public final class ServiceResult {
  @Nullable public final List<MethodIdentifier> methodIdentifiers;
  @Nullable public final List<String> testPatches;
  @Nullable public final String statistics;
  @Nullable public final String errorJson;
  @Nullable public final List<String> warningsJson;

  private ServiceResult(@Nullable List<MethodIdentifier> methodIdentifiers,
                        @Nullable List<String> testPatches,
                        @Nullable String statistics,
                        @Nullable String errorJson,
                        @Nullable List<String> warningsJson) {
    this.methodIdentifiers = methodIdentifiers;
    this.testPatches = testPatches;
    this.statistics = statistics;
    this.errorJson = errorJson;
    this.warningsJson = warningsJson;
  }

  public static ServiceResult empty() {
    return new ServiceResult(null, null, null, null, null);
  }

  public static ServiceResult success(List<MethodIdentifier> methods, List<String> testPatches,
                                      String statistics, List<String> warningsJson) {
    return new ServiceResult(methods, testPatches, statistics, null, warningsJson);
  }

  public static ServiceResult failure(List<MethodIdentifier> methods, String statistics,
                                      String errorJson, List<String> warningsJson) {
    return new ServiceResult(methods, null, statistics, errorJson, warningsJson);
  }

  /** @return whether this is a result, not the end of the request */
  public boolean isPresent() {
    return methodIdentifiers != null;
  }

  /** @return whether this is an error */
  public boolean hasFailed() {
    return errorJson != null;
  }
}
