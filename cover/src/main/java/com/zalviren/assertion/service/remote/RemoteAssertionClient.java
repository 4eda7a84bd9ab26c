/*
 * Implements the assertion service by forwarding each call over gRPC through one future stub built
 * from the given channel. Each async method converts its argument to a protobuf message with
 * ProtobufTransformUtil, issues the call, and returns a future that converts the reply back.
 * Liveness is checked with an empty ping call, and its failures come back as false instead of
 * being thrown.
 */
package com.zalviren.assertion.service.remote;

import com.zalviren.assertion.AssertionConfig;
import com.zalviren.assertion.SuggestionResult;
import com.zalviren.assertion.protobuf.AssertionServiceGrpc;
import com.zalviren.assertion.protobuf.Empty;
import com.zalviren.assertion.protobuf.EssentialTestsCommandResultProto;
import com.zalviren.assertion.protobuf.SignatureCheckProto;
import com.zalviren.assertion.protobuf.SuggestionResultsProto;
import com.zalviren.assertion.service.ProtobufTransformUtil;
import com.zalviren.assertion.service.framework.AssertionService;
import com.zalviren.cover.runner.EssentialTestsCommand;
import com.zalviren.fuzztest.errors.ExecutionOptions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import io.grpc.ManagedChannel;
import io.grpc.StatusRuntimeException;

import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A client for sending and receiving information from a
 * remote server running the assertion suggestion service.
 */
public class RemoteAssertionClient implements AssertionService {

  /**
   * Created once in the constructor and reused by every call, so all requests share the same
   * channel.
   */
  private final AssertionServiceGrpc.AssertionServiceFutureStub serviceFutureStub;

  /**
   * @param channel A managed channel.
   */
  public RemoteAssertionClient(ManagedChannel channel) {
    serviceFutureStub = AssertionServiceGrpc.newFutureStub(channel);
  }

  public void waitForConnection(Duration waitDuration) {
    // Wait-for-ready holds the ping until the channel connects or the duration runs out; the
    // true/false result is dropped, so this only blocks.
    ping(true, waitDuration);
  }

  private boolean ping(boolean waitForReady, Duration duration) {
    try {
      // Without waitForReady, a call on a channel that is not ready fails at once instead of
      // queueing.
      ListenableFuture<Empty> check = waitForReady
          ? serviceFutureStub.withWaitForReady().ping(Empty.getDefaultInstance())
          : serviceFutureStub.ping(Empty.getDefaultInstance());
      if (duration != null) {
        try {
          check.get(duration.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
          // Cancelling stops the pending call once the caller gives up; the rethrown timeout is
          // caught below and becomes false.
          check.cancel(true);
          throw e;
        }
      } else {
        check.get();
      }
    } catch (InterruptedException | ExecutionException | StatusRuntimeException |
         TimeoutException e) {
      if (e instanceof InterruptedException) {
        // The blocking get clears the interrupt flag, so it is set again for callers further up
        // the stack.
        Thread.currentThread().interrupt();
      }
      return false;
    }
    return true;
  }

  @Override
  public boolean ping() {
    try {
      // Fails fast, because there is no wait-for-ready; the one-second limit bounds a server that
      // is reachable but slow to answer.
      return ping(false, Duration.ofSeconds(1));
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public ListenableFuture<SuggestionResult> getAssertionSuggestionsAsync(
      AssertionConfig assertionConfig
  ) {
    ListenableFuture<SuggestionResultsProto> responseFuture =
        serviceFutureStub.getAssertionSuggestion(
            ProtobufTransformUtil.toAssertionConfigProto(assertionConfig)
        );
    // The conversion runs on a direct executor, meaning on whichever thread completes the response
    // future; a failed call fails the returned future.
    return Futures.transform(
        responseFuture,
        ProtobufTransformUtil::fromSuggestionResultsProto,
        MoreExecutors.newDirectExecutorService()
    );
  }

  @Override
  public ListenableFuture<ExecutionOptions> createEssentialTestsAsync(
      EssentialTestsCommand command) {
    ListenableFuture<EssentialTestsCommandResultProto> responseFuture =
        serviceFutureStub.createEssentialTests(
            ProtobufTransformUtil.toEssentialTestsCommandPropsProto(command)
        );
    return Futures.transform(
        responseFuture,
        ProtobufTransformUtil::fromEssentialTestsCommandResultProto,
        MoreExecutors.newDirectExecutorService()
    );
  }

  @Override
  public ListenableFuture<Boolean> isSignatureValidAsync() {
    ListenableFuture<SignatureCheckProto> responseFuture =
        serviceFutureStub.isSignatureValid(
            Empty.getDefaultInstance()
        );
    return Futures.transform(
        responseFuture,
        ProtobufTransformUtil::fromSignatureCheckProto,
        MoreExecutors.newDirectExecutorService()
    );
  }
}
