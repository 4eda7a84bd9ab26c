package com.zalviren.cover.service.analyzer;

import com.zalviren.cover.commons.reflect.MethodIdentifier;

import java.util.List;

/**
 * Interface between the client and analyzer.
 */
public interface Analyzer2 {

  /**
   * Initializes the analyzer with the given analysis configuration.
   *
   * @param config The analysis configuration.
   */
  void configureAnalysisDriver(AnalysisConfig config);

  /**
   * Opens a new analysis request for the given methods. The client should analyze the methods
   * linked to the analysis request by calling the proper <code>nextAnalysisResult</code> method.
   * The analysis request should be closed by calling <code>closeAnalysisRequest</code>.
   *
   * @param methods The methods under test.
   * @return The request identifier.
   */
  int newAnalysisRequest(List<MethodIdentifier> methods);

  /**
   * Close an analysis request and releases all associated resouces.
   *
   * @param requestIdentifier The request identifier.
   */
  void closeAnalysisRequest(int requestIdentifier);

}
