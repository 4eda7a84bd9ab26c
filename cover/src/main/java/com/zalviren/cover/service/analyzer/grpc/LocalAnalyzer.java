/*
 * Runs the analyzer in the calling thread against an engine held in this object, returning
 * already-completed futures so the blocking defaults of AnalyzerOperations work unchanged.
 * Configuring replaces the engine, and opening a request stores its result source and hands out
 * the next id. Each fetch builds a test processor for the caller's output directory and class
 * mapping, and closing the request frees the single slot. Failures are thrown from the Async calls
 * themselves as AnalyzerException rather than carried in a failed future.
 */
package com.zalviren.cover.service.analyzer.grpc;

import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.analysis.AnalysisResult;
import com.zalviren.cover.analysis.AnalysisResultSpliterator;
import com.zalviren.cover.analysis.MethodsUnderTest;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.service.analyzer.AnalyzerConfig;
import com.zalviren.cover.service.analyzer.AnalyzerException;
import com.zalviren.cover.service.analyzer.ServiceResult;
import com.zalviren.cover.service.analyzer.messages.AnalysisStatus;
import com.zalviren.tir2jdt.RecordingListener;
import com.zalviren.tir2jdt.TestCaseProcessor;
import com.zalviren.tir2jdt.TestCaseTransformer;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Provides access to direct (i.e. local --- on the same thread) operations of the analyzer.
 */
public class LocalAnalyzer implements AnalyzerOperations {

  @Nullable
  private AnalysisEngine driver = null;

  /**
   * Last id handed out; starting at -1 makes the first request's id 0.
   */
  private int requestCounter = -1;

  /**
   * Id of the open request, or -1 when none is open; only one request may be open at a time.
   */
  private int activeRequestId = -1;

  @Nullable
  private AnalysisResultSpliterator analysisRequest = null;

  @Override
  public final ListenableFuture<AnalysisStatus> configureAnalysisDriverAsync(final AnalyzerConfig config) {
    try {
      // Each call replaces the current driver. The old one is closed first: closing takes the
      // security manager away, which building the new one installs again.
      final AnalysisEngine previous = driver;
      // The field is cleared before closing, so if close or the new build throws, the object holds
      // no engine rather than a closed one.
      driver = null;
      if (previous != null) {
        previous.close();
      }
      driver = AnalysisEngine.create(config).build();
      return Futures.immediateFuture(AnalysisStatus.getDefaultInstance());
    }
    catch (Exception e) {
      throw new AnalyzerException("Failed to build analysis driver", e);
    }
  }

  @Override
  public final ListenableFuture<Integer> newAnalysisRequestAsync(List<MethodIdentifier> methods) {
    if (activeRequestId != -1) {
      throw new AnalyzerException("Analysis request already in progress. Close the previous request first.");
    }

    try {
      final MethodsUnderTest analyzerMethods = new MethodsUnderTest(methods);
      analysisRequest = driver.analyze(analyzerMethods);
      // The id is assigned only after analyze succeeds, so a failed request leaves the slot free.
      // The first call yields 0, and the next one after closing yields 1.
      activeRequestId = ++requestCounter;
      return Futures.immediateFuture(activeRequestId);
    }
    catch (Exception e) {
      throw new AnalyzerException("New analysis request failed", e);
    }
  }

  @Override
  public final ListenableFuture<ServiceResult> nextAnalysisResultAsPatchAsync(final int requestId, final Map<Path, Path> primaryClasses, final Path outputBaseDir) {
    if(activeRequestId != requestId) {
      throw new AnalyzerException("Invalid analysis request identifier: " + requestId);
    }

    try {
      assert analysisRequest != null : "Analysis request expected to be set";
      final Optional<AnalysisResult> analysisTask = analysisRequest.nextResult();

      final RecordingListener listener = new RecordingListener();
      // A fresh processor and listener are built on every fetch. The caller's output directory and
      // primary-class mapping take the places the server fills with the configured test source
      // path and workspace mapping.
      final TestCaseProcessor runner = new TestCaseProcessor(driver.getConfiguration(), outputBaseDir, primaryClasses, listener);

      // The transformer generates tests for the result's tasks and returns this fetch's listener
      // JSON as the single result message.
      final TestCaseTransformer analysisListener = (tasks, watchdogTimeoutSeconds) -> {
        runner.generateTests(tasks, watchdogTimeoutSeconds);

        // Return the result messages.
        return Collections.singletonList(listener.toJson());
      };

      return Futures.immediateFuture(AnalysisResult.toServiceResult(analysisTask, analysisListener));
    }
    catch (Exception e) {
      throw new AnalyzerException("Next analysis result failed", e);
    }
  }

  @Override
  public final ListenableFuture<AnalysisStatus> closeAnalysisRequestAsync(final int requestId) {
    if(activeRequestId != requestId) {
      throw new AnalyzerException("Invalid analysis request identifier: " + requestId);
    }

    // The slot is freed before the result source is closed, so it is free again even if close
    // throws.
    activeRequestId = -1;
    try {
      analysisRequest.close();
      return Futures.immediateFuture(AnalysisStatus.getDefaultInstance());
    }
    catch (Exception e) {
      throw new AnalyzerException("Failed to close analysis request", e);
    }
  }

  @Override
  public final ListenableFuture<AnalysisStatus> closeServiceAsync() {
    try {
      if (driver != null) {
        driver.close();
      }
      return Futures.immediateFuture(AnalysisStatus.getDefaultInstance());
    }
    catch (Exception e) {
      throw new AnalyzerException("Failed to close analysis request", e);
    }
  }

  @Override
  public final void closeService() {
    try {
      closeServiceAsync().get();
    }
    catch (Exception e) {
    }
  }

  @Override
  public final boolean isAvailable() {
    // Always reports true, since the engine runs in this process.
    return true;
  }
}
