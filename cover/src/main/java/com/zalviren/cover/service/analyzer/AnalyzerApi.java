package com.zalviren.cover.service.analyzer;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.service.ServiceClient;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * The analyzer's calls, made in this process ({@code LocalAnalyzer}) or in a service process
 * ({@code RemoteAnalyzer}): configure it, open a request for some methods, take its results one
 * by one, close the request, and close the service.
 */
public interface AnalyzerApi extends ServiceClient {
  void configureAnalysisDriver(AnalyzerConfig config);

  /**
   * @param methods the methods under test
   * @return the identifier of the request, which stays open until it is closed
   */
  int newAnalysisRequest(List<MethodIdentifier> methods);

  /**
   * @param requestId the identifier of the open request
   * @param primaryClasses the class directories of the project, mapped to where their tests go
   * @param outputBaseDir the root of the test sources
   * @return the next result of the request, or the empty result when there is none
   */
  ServiceResult nextAnalysisResultAsPatch(int requestId, Map<Path, Path> primaryClasses, Path outputBaseDir);

  void closeAnalysisRequest(int requestId);

  void closeService();

  boolean isAvailable();

  @Override
  default boolean isReady() {
    return isAvailable();
  }

  @Override
  default void disconnect() {
    closeService();
  }
}
