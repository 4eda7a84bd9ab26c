/*
 * Implements the analyzer calls as gRPC unary calls on one asynchronous stub. Each call opens a
 * new ClientCall on the stub's channel with the stub's call options and returns that call's
 * future. Replies carrying ids or results are converted through Converters on a direct executor,
 * so the conversion runs on the thread that completes the call. Availability is a ping bounded to
 * one second, and closeService ignores every failure.
 */
package com.zalviren.cover.service.analyzer.grpc;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.service.analyzer.AnalyzerConfig;
import com.zalviren.cover.service.analyzer.ServiceResult;
import com.zalviren.cover.service.analyzer.messages.AnalysisStatus;
import com.zalviren.cover.service.analyzer.messages.AnalyzerServiceGrpc;
import com.zalviren.cover.service.analyzer.messages.EmptyMessage;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import io.grpc.ClientCall;
import io.grpc.ManagedChannel;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.ClientCalls;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

/**
 * A gRPC client to the analyzer server.
 */
public final class RemoteAnalyzer implements AnalyzerOperations {

  private final AnalyzerServiceGrpc.AnalyzerServiceStub stub;

  /**
   * Sends one ping and reports whether it completed. With a timeout the wait is bounded and the
   * call cancelled when it runs out; without one the wait blocks until the server answers. Every
   * failure, including interruption, becomes false.
   */
  private boolean pingWithTimeout(boolean verbose, @Nullable Duration timeout) {
    EmptyMessage request = EmptyMessage.getDefaultInstance();
    try {
      ClientCall<EmptyMessage, EmptyMessage> call =
          stub.getChannel()
              .newCall(AnalyzerServiceGrpc.getPingMethod(), stub.getCallOptions());

      ListenableFuture<EmptyMessage> future = ClientCalls.futureUnaryCall(call, request);

      if (timeout != null) {
        try {
          future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException timeoutError) {
          // Cancelling stops the pending call so it does not linger after the caller has given up
          // on it.
          future.cancel(true);
          throw timeoutError;
        }
      }
      else {
        // no timeout -> blocking wait
        future.get();
      }

      return true;
    }
    catch (InterruptedException | ExecutionException | StatusRuntimeException | TimeoutException error) {
      if (error instanceof InterruptedException) {
        // get() clears the interrupt flag when it throws InterruptedException, so the flag is set
        // again for callers up the stack.
        Thread.currentThread().interrupt();
      }
      return false;
    }
  }

  public RemoteAnalyzer(final ManagedChannel channel) {
    stub = AnalyzerServiceGrpc.newStub(channel);
  }

  /**
   * Pings the server with a one-second timeout.
   */
  @Override
  public final boolean isAvailable() {
    try {
      // Any exception from the probe is also treated as unavailable.
      return pingWithTimeout(false, Duration.ofSeconds(1));
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * Closes the service, ignoring any failure.
   */
  @Override
  public final void closeService() {
    // Waits for the close to finish but swallows any error it raises.
    try {
      closeServiceAsync().get();
    }
    catch (Exception e) {
    }
  }

  @Override
  public final ListenableFuture<AnalysisStatus> configureAnalysisDriverAsync(final AnalyzerConfig config) {
    return ClientCalls.futureUnaryCall(
        stub.getChannel().newCall(AnalyzerServiceGrpc.getConfigureAnalysisDriverMethod(), stub.getCallOptions()),
        Converters.toAnalyzerConfigMessage(config));
  }

  @Override
  public final ListenableFuture<Integer> newAnalysisRequestAsync(List<MethodIdentifier> methods) {
    // The handle returned by the server is reduced to its int id.
    return Futures.transform(
        ClientCalls.futureUnaryCall(
            stub.getChannel().newCall(AnalyzerServiceGrpc.getNewAnalysisRequestMethod(), stub.getCallOptions()),
            Converters.toMethodListMessage(methods)),
        Converters::requestIdOf,
        MoreExecutors.newDirectExecutorService());
  }


  @Override
  public final ListenableFuture<ServiceResult> nextAnalysisResultAsPatchAsync(final int requestId, final Map<Path, Path> primaryClasses, final Path outputBaseDir) {
    // The id is sent in the message built by Converters.idResponse, and the answer is converted
    // back into a ServiceResult.
    return Futures.transform(ClientCalls.futureUnaryCall(
    stub.getChannel().newCall(AnalyzerServiceGrpc.getNextAnalysisResultAsPatchMethod(), stub.getCallOptions()),
    Converters.idResponse(requestId)),
    Converters::fromAnalysisResultMessage,
    MoreExecutors.newDirectExecutorService());
  }

  @Override
  public final ListenableFuture<AnalysisStatus> closeAnalysisRequestAsync(final int requestId) {
    // The id goes out in the same handle form that the server's newAnalysisRequest answers with.
    return ClientCalls.futureUnaryCall(
        stub.getChannel().newCall(AnalyzerServiceGrpc.getCloseAnalysisRequestMethod(), stub.getCallOptions()),
        Converters.errorResponseForId(requestId));
  }

  @Override
  public final ListenableFuture<AnalysisStatus> closeServiceAsync() {
    // Takes no arguments; on the server this closes and drops every cached engine.
    return ClientCalls.futureUnaryCall(
        stub.getChannel().newCall(AnalyzerServiceGrpc.getCloseServiceMethod(), stub.getCallOptions()),
        EmptyMessage.getDefaultInstance());
  }
}
