/*
 * Runs analysis in the calling process and returns already completed futures, so AsyncAnalyzer's
 * blocking methods never wait. Failures are thrown directly as AnalyzerException2 rather than
 * carried by a future. It holds one engine and at most one open request, tracked in plain int
 * fields where -1 means none. Calls go in order: configure, then open, then close with the
 * identifier that open returned.
 */
package com.zalviren.cover.service.analyzer.impl;

import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.analysis.AnalysisRequest;
import com.zalviren.cover.analysis.MethodsUnderTest;
import com.zalviren.cover.commons.reflect.ClassLoaderHolder;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.service.analyzer.AnalysisConfig;
import com.zalviren.cover.service.analyzer.AnalyzerException2;
import com.zalviren.cover.service.analyzer.impl.proto.AnalysisResponse;
import com.zalviren.cover.tir2jdt.RecordingListener;
import com.zalviren.cover.tir2jdt.TestRunner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Analyzer implementation which performs analysis in-process.
 */
public class LocalAnalyzer implements AsyncAnalyzer {

  @Nullable
  private AnalysisEngine analysisDriver = null;
  /**
   * -1 so the first pre-incremented identifier is 0.
   */
  private int requestCounter = -1;
  /**
   * -1 while no request is open; open refuses to start another until close resets it.
   */
  private int activeRequestId = -1;
  @Nullable
  private AnalysisRequest activeRequest = null;

  @Override
  public ListenableFuture<AnalysisResponse> configureAnalysisDriverAsync(AnalysisConfig config) {
    try {
      // The driver it replaces is closed first.
      final AnalysisEngine previous = analysisDriver;
      // Clearing the field before closing means a failed close or build leaves it null rather than
      // holding the closed engine.
      analysisDriver = null;
      if (previous != null) {
        previous.close();
      }
      analysisDriver = AnalysisEngine.fromConfig(config).build();
      return Futures.immediateFuture(AnalysisResponse.getDefaultInstance());
    } catch (Exception e) {
      throw new AnalyzerException2("Failed to build analysis driver", e);
    }
  }

  @Override
  public ListenableFuture<Integer> newAnalysisRequestAsync(List<MethodIdentifier> methods) {
    if (activeRequestId != -1) {
      throw new AnalyzerException2("Analysis request already in progress. Close the previous request first.");
    }
    try {
      // The identifier is assigned only after analyze returns, so a failed analyze leaves the slot
      // free and the counter unchanged.
      activeRequest = analysisDriver.analyze(new MethodsUnderTest(methods));
      activeRequestId = ++requestCounter;
      return Futures.immediateFuture(activeRequestId);
    } catch (Exception e) {
      throw new AnalyzerException2("New analysis request failed", e);
    }
  }

  @SuppressWarnings("squid:S1172")
  private static List runAnalysis(TestRunner testRunner, RecordingListener listener, List m, ClassLoaderHolder classLoader) {

    testRunner.run(m, classLoader);
    return Collections.singletonList(listener.getResult());
  }

  @Override
  public ListenableFuture<AnalysisResponse> closeAnalysisRequestAsync(int requestIdentifier) {
    if (activeRequestId != requestIdentifier) {
      throw new AnalyzerException2("Invalid analysis request identifier: " + requestIdentifier);
    }
    // The slot is freed before closing, so a new open is possible even when close fails;
    // activeRequest keeps the old reference.
    activeRequestId = -1;
    try {
      activeRequest.close();
      return Futures.immediateFuture(AnalysisResponse.getDefaultInstance());
    } catch (Exception e) {
      throw new AnalyzerException2("Failed to close analysis request", e);
    }
  }
}
