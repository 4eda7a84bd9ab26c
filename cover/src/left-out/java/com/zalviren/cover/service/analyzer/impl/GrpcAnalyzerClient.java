/*
 * Client side of the analyzer service. Each async method turns its arguments into a proto message
 * with ProtoConverters, starts a unary gRPC call on the stub's channel with the stub's call
 * options, and returns the future. The blocking variants come from the AsyncAnalyzer defaults,
 * which wait on these futures, check responses and wrap failures. newAnalysisRequestAsync converts
 * its reply to an int identifier before completing.
 */
package com.zalviren.cover.service.analyzer.impl;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.llm.usage.LlmUsageTracker;
import com.zalviren.cover.service.analyzer.AnalysisConfig;
import com.zalviren.cover.service.analyzer.impl.proto.AnalysisResponse;
import com.zalviren.cover.service.analyzer.impl.proto.AnalyzerGrpcService;
import com.zalviren.cover.service.analyzer.impl.proto.EmptyRequest;
import com.zalviren.cover.service.analyzer.impl.proto.UsageEntry;
import com.zalviren.cover.service.analyzer.impl.proto.UsageSummary;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import io.grpc.ManagedChannel;
import io.grpc.stub.ClientCalls;

import java.util.List;

/**
 * Analyzer client converting calls to gRPC calls to an analyzer service.
 */
public final class GrpcAnalyzerClient implements AsyncAnalyzer {

  /**
   * Used only for its channel and call options; each call is built directly from a method
   * descriptor.
   */
  private final AnalyzerGrpcService.AnalyzerFutureStub stub;

  /**
   * Constructor.
   *
   * @param channel The channel.
   */
  public GrpcAnalyzerClient(ManagedChannel channel) {
    this.stub = AnalyzerGrpcService.newFutureStub(channel);
  }

  @Override
  public ListenableFuture<AnalysisResponse> configureAnalysisDriverAsync(AnalysisConfig config) {
    // futureUnaryCall starts the call at once, and the future completes with the raw response,
    // which AsyncAnalyzer checks for errors.
    return ClientCalls.futureUnaryCall(
        stub.getChannel().newCall(AnalyzerGrpcService.getConfigureMethod(), stub.getCallOptions()),
        ProtoConverters.toConfigureRequest(config));
  }

  @Override
  public ListenableFuture<Integer> newAnalysisRequestAsync(List<MethodIdentifier> methods) {
    // Futures.transform maps the reply to the request identifier. With a direct executor the
    // conversion runs on the thread that completes the call, and a failed call or conversion fails
    // the returned future.
    return Futures.transform(
        ClientCalls.futureUnaryCall(
            stub.getChannel().newCall(AnalyzerGrpcService.getNewAnalysisRequestMethod(), stub.getCallOptions()),
            ProtoConverters.toOpenRequest(methods)),
        ProtoConverters::toRequestIdentifier,
        MoreExecutors.newDirectExecutorService());
  }

  @Override
  public ListenableFuture<AnalysisResponse> closeAnalysisRequestAsync(int requestIdentifier) {
    return ClientCalls.futureUnaryCall(
        stub.getChannel().newCall(AnalyzerGrpcService.getCloseAnalysisRequestMethod(), stub.getCallOptions()),
        ProtoConverters.toCloseRequest(requestIdentifier));
  }

  /**
   * Records the entries of the given usage summary with the LLM usage tracker and then calls the
   * analyzer service.
   *
   * @param summary The usage summary, may be null.
   * @return The future of the service call.
   */
  private ListenableFuture<?> reportUsage(UsageSummary summary) {
    // A null summary skips the recording, but the service call below is still made.
    if (summary != null) {
      // Each entry is added to the process-wide tracker, with its counters and latencies passed in
      // the order of the proto fields.
      for (UsageEntry entry : summary.getEntriesList()) {
        LlmUsageTracker.getInstance()
            .record(entry.getProvider(),
                entry.getModel(),
                entry.getRemoteRequests(),
                entry.getCacheHits(),
                entry.getRemoteReqChars(),
                entry.getCacheReqChars(),
                entry.getRemoteRespChars(),
                entry.getCacheRespChars(),
                entry.getRemoteLatencyMillis(),
                entry.getCacheLatencyMillis());
      }
    }
    // Issues the close-analysis-driver call with an empty request.
    return ClientCalls.futureUnaryCall(
        stub.getChannel().newCall(AnalyzerGrpcService.getCloseAnalysisDriverMethod(), stub.getCallOptions()),
        EmptyRequest.getDefaultInstance());
  }
}
