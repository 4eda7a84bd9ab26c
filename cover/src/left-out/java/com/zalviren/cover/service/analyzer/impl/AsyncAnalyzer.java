package com.zalviren.cover.service.analyzer.impl;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.system.Watchdogs;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.service.analyzer.AnalysisConfig;
import com.zalviren.cover.service.analyzer.Analyzer2;
import com.zalviren.cover.service.analyzer.AnalyzerException2;
import com.zalviren.cover.service.analyzer.impl.proto.AnalysisResponse;

import com.google.common.util.concurrent.ListenableFuture;

import io.grpc.StatusRuntimeException;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;

/**
 * The blocking Analyzer2 methods are defaults built on the async ones, so implementations only
 * need to supply the async variants.
 */
public interface AsyncAnalyzer extends Analyzer2 {

  Logger logger = LoggerFactory.getLogger(AsyncAnalyzer.class);

  /**
   * Asynchronously initializes the analyzer with the given configuration.
   *
   * @param config The analysis configuration.
   */
  ListenableFuture<AnalysisResponse> configureAnalysisDriverAsync(AnalysisConfig config);

  /**
   * Initializes the analyzer with the given configuration.
   *
   * @param config The analysis configuration.
   */
  @Override
  default void configureAnalysisDriver(AnalysisConfig config) {
    // Waits with no time limit. Interruption, call failure and gRPC status errors are all wrapped
    // in AnalyzerException2.
    try {
      ProtoConverters.checkResponse(configureAnalysisDriverAsync(config).get());
    } catch (InterruptedException | ExecutionException | StatusRuntimeException e) {
      logger.trace("Failed to call configureAnalysisDriver", e);
      throw new AnalyzerException2("Failed to call configureAnalysisDriver", e);
    }
  }

  /**
   * Asynchronously creates a new analysis request for the given methods. The client should analyze for the methods
   * linked to the analysis request by calling the proper <code>nextAnalysisResult</code> method.
   * The analysis request should be closed by calling <code>closeAnalysisRequest</code>.
   *
   * @param methods The methods under test.
   * @return The request identifier.
   */
  ListenableFuture<Integer> newAnalysisRequestAsync(List<MethodIdentifier> methods);

  /**
   * Creates a new analysis request for the given methods. The client should analyze for the methods
   * linked to the analysis request by calling the proper <code>nextAnalysisResult</code> method.
   * The analysis request should be closed by calling <code>closeAnalysisRequest</code>.
   *
   * @param methods The methods under test.
   * @return The request identifier.
   */
  @Override
  default int newAnalysisRequest(List<MethodIdentifier> methods) {
    // The named watchdog is armed for five minutes before blocking on the reply.
    Watchdogs.setTimeout("analyzer-watchdog-timeout", Duration.ofMinutes(5));
    try {
      // The Integer result is unboxed here.
      return newAnalysisRequestAsync(methods).get();
    } catch (InterruptedException | ExecutionException | StatusRuntimeException e) {
      logger.trace("Failed to call newAnalysisRequest", e);
      throw new AnalyzerException2("Failed to call newAnalysisRequest", e);
    }
  }

  /**
   * Asynchronously closes an analysis request and releases all associated resouces.
   *
   * @param requestIdentifier The request identifier.
   */
  ListenableFuture<AnalysisResponse> closeAnalysisRequestAsync(int requestIdentifier);

  /**
   * Closes an analysis request and releases all associated resouces.
   *
   * @param requestIdentifier The request identifier.
   */
  @Override
  default void closeAnalysisRequest(int requestIdentifier) {
    // Waits with no time limit, wrapping the same three failure kinds as configureAnalysisDriver.
    try {
      ProtoConverters.checkResponse(closeAnalysisRequestAsync(requestIdentifier).get());
    } catch (InterruptedException | ExecutionException | StatusRuntimeException e) {
      logger.trace("Failed to call closeAnalysisRequest", e);
      throw new AnalyzerException2("Failed to call closeAnalysisRequest", e);
    }
  }
}
