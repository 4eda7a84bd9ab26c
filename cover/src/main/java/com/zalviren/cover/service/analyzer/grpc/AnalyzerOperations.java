/*
 * Pairs each analyzer call with a blocking default that waits on its asynchronous variant, so
 * implementations only supply the methods ending in Async. Each wrapper calls get() on the
 * returned future and turns interruption, execution failure or a gRPC status error into an
 * AnalyzerException that names the call. For calls that answer with an AnalysisStatus, the status
 * is also passed to Converters.checkErrorResult. Implementations expect a configured driver before
 * a request is opened, and the open request's id on every fetch and close.
 */
package com.zalviren.cover.service.analyzer.grpc;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.system.Watchdog;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.service.analyzer.AnalyzerApi;
import com.zalviren.cover.service.analyzer.AnalyzerConfig;
import com.zalviren.cover.service.analyzer.AnalyzerException;
import com.zalviren.cover.service.analyzer.ServiceResult;
import com.zalviren.cover.service.analyzer.messages.AnalysisStatus;
import com.google.common.util.concurrent.ListenableFuture;

import io.grpc.StatusRuntimeException;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;

/**
 * Operations shared by the {@link AnalyzerApi} implementations
 * {@link LocalAnalyzer} and {@link RemoteAnalyzer}.
 */
public interface AnalyzerOperations extends AnalyzerApi {

  Logger logger = LoggerFactory.getLogger(AnalyzerOperations.class);

  ListenableFuture<AnalysisStatus> configureAnalysisDriverAsync(final AnalyzerConfig config);

  default void configureAnalysisDriver(final AnalyzerConfig config) {
    try {
      // The server sends expected failures back as an ordinary AnalysisStatus rather than a failed
      // call, so the status is handed to checkErrorResult after get() returns.
      Converters.checkErrorResult(configureAnalysisDriverAsync(config).get());
    }
    catch (InterruptedException | ExecutionException | StatusRuntimeException exception) {
      throw new AnalyzerException("Failed to call configureAnalysisDriver", exception);
    }
  }

  ListenableFuture<Integer> newAnalysisRequestAsync(List<MethodIdentifier> methods);

  default int newAnalysisRequest(final List<MethodIdentifier> methods) {
    // Resets this process's watchdog with a five-minute timeout before blocking on the reply to
    // the new request.
    final Duration analysisDriverWatchdog = Duration.ofMinutes(5);
    Watchdog.reset(analysisDriverWatchdog);

    try {
      return newAnalysisRequestAsync(methods).get();
    }
    catch (InterruptedException | ExecutionException | StatusRuntimeException exception) {
      throw new AnalyzerException("Failed to call newAnalysisRequest", exception);
    }
  }

  ListenableFuture<ServiceResult> nextAnalysisResultAsPatchAsync(
      final int requestId,
      final Map<Path, Path> primaryClasses,
      final Path outputBaseDir
  );

  default ServiceResult nextAnalysisResultAsPatch(
      final int requestId,
      final Map<Path, Path> primaryClasses,
      final Path outputBaseDir
  ) {
    try {
      // No status check happens here: the answer is a ServiceResult, and only transport,
      // interruption or execution failures are wrapped.
      return nextAnalysisResultAsPatchAsync(requestId, primaryClasses, outputBaseDir).get();
    }
    catch (InterruptedException | ExecutionException | StatusRuntimeException exception) {
      throw new AnalyzerException("Failed to call nextAnalysisResultAsPatch", exception);
    }
  }

  ListenableFuture<AnalysisStatus> closeAnalysisRequestAsync(int requestId);

  /**
   * Closing goes through the same status check as configuring, so a server-side failure to close
   * surfaces as an exception.
   */
  default void closeAnalysisRequest(final int requestId) {
    try {
      Converters.checkErrorResult(closeAnalysisRequestAsync(requestId).get());
    }
    catch (InterruptedException | ExecutionException | StatusRuntimeException exception) {
      throw new AnalyzerException("Failed to call closeAnalysisRequest", exception);
    }
  }

  ListenableFuture<AnalysisStatus> closeServiceAsync();


  default void closeService() {
    try {
      Converters.checkErrorResult(closeServiceAsync().get());
    }
    catch (InterruptedException | ExecutionException | StatusRuntimeException exception) {
      throw new AnalyzerException("Failed to call closeService", exception);
    }
  }
}
