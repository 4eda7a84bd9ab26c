/*
 * Talks over gRPC to a callback service listening in plaintext on the loopback address at the
 * given port, through one future stub built in the constructor and shared by every call. The
 * ping-based checks send a default request and wait on its future, turning any failure or timeout
 * into false. The log, telemetry, port and testability calls wrap their payload, build the call
 * from the stub's channel and call options, and block on the future with no timeout of their own.
 * findMethods hands the same stub to a lookup helper.
 */
package com.zalviren.cover.service.rpc;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.logging.RemoteLogger;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.service.ServiceClient;
import com.zalviren.cover.service.remote.MethodLookups;
import com.zalviren.cover.service.monitoring.protobuf.CallbackResponse;
import com.zalviren.cover.service.monitoring.protobuf.ClientCallbackServiceGrpc;
import com.zalviren.cover.service.monitoring.protobuf.LogEventRequest;
import com.zalviren.cover.service.monitoring.protobuf.MessageResponse;
import com.zalviren.cover.service.monitoring.protobuf.MethodRef;
import com.zalviren.cover.service.monitoring.protobuf.PortRequest;
import com.zalviren.cover.service.monitoring.protobuf.TelemetryEventRequest;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;

import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.stub.ClientCalls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class CallbackClient
    implements RemoteLogger, MethodLookups.ClientStubs, ServiceClient {

  private static final Logger logger = LoggerFactory.getLogger(CallbackClient.class);
  /**
   * Shared stub. withWaitForReady returns a new stub, so this one keeps the default fail-fast
   * behaviour for every other call.
   */
  private final ClientCallbackServiceGrpc.ClientCallbackServiceFutureStub stub;

  /**
   * Bounds only the wait on a ping result in the no-argument isReady and isReachable; other calls
   * do not use it.
   */
  private final Duration timeout = Duration.ofSeconds(5);

  private final int port;

  /*
   * Constructs a client for communicating with a callback server on the loopback address and the given port
   */
  public CallbackClient(int port) {
    stub =
        ClientCallbackServiceGrpc.newFutureStub(
            NettyChannelBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
                .usePlaintext()
                .build());
    this.port = port;
  }

  @Override
  public final boolean isReady() {
    return isReady(timeout);
  }

  /**
   * A null duration makes the ping wait without limit.
   */
  public final boolean isReady(@Nullable Duration duration) {
    return ping(true, duration);
  }

  /**
   * With waitForReady true, gRPC holds the call until the channel connects instead of failing at
   * once while the server is not yet up. Returns true only if the ping completes in time; for
   * example, 5 seconds becomes get(5000, MILLISECONDS).
   */
  private boolean ping(boolean waitForReady, @Nullable Duration duration) {
    ListenableFuture<CallbackResponse> result;
    ClientCallbackServiceGrpc.ClientCallbackServiceFutureStub pingStub = stub;
    if (waitForReady) {
      pingStub = pingStub.withWaitForReady();
    }
    try {
      result = pingStub.ping(CallbackResponse.getDefaultInstance());
      if (duration != null) {
        result.get(duration.toMillis(), TimeUnit.MILLISECONDS);
      } else {
        result.get();
      }
      return true;
    } catch (InterruptedException | ExecutionException | StatusRuntimeException | TimeoutException ex) {
      return false;
    }
  }

  /**
   * Unlike isReady, this pings fail-fast, so it returns false as soon as nothing answers rather
   * than waiting out the timeout.
   */
  public final boolean isReachable(Duration timeout) {
    try {
      return ping(false, timeout);
    } catch (Exception ex) {
      return false;
    }
  }

  public final boolean isReachable() {
    try {
      return ping(false, timeout);
    } catch (Exception ex) {
      return false;
    }
  }

  @Override
  public final void log(byte[] encodedLogEvent) {
    try {
      LogEventRequest message =
          LogEventRequest.newBuilder().setSerializedEvent(ByteString.copyFrom(encodedLogEvent)).build();
      // Blocking on get means calls from one thread complete one after another.
      ClientCalls.futureUnaryCall(
              stub.getChannel().newCall(ClientCallbackServiceGrpc.getLogMethod(), stub.getCallOptions()),
              message)
          .get();
    } catch (InterruptedException | ExecutionException ex) {
      // Ignoring this intentionally
    }
  }

  @Override
  public final void submitTelemetryEvent(byte[] encodedTelemetryEvent) {
    try {
      TelemetryEventRequest message =
          TelemetryEventRequest.newBuilder().setSerializedEvent(ByteString.copyFrom(encodedTelemetryEvent)).build();
      ClientCalls.futureUnaryCall(
              stub.getChannel().newCall(ClientCallbackServiceGrpc.getSubmitTelemetryEventMethod(), stub.getCallOptions()),
              message)
          .get();
    } catch (InterruptedException | ExecutionException ex) {
      // Ignoring this intentionally
    }
  }

  /**
   * Failures are only logged, so the caller cannot tell whether the port arrived.
   */
  public final void sendPort(int port) {
    try {
      PortRequest message = PortRequest.newBuilder().setPort(port).build();
      ClientCalls.futureUnaryCall(
              stub.getChannel().newCall(ClientCallbackServiceGrpc.getSendPortMethod(), stub.getCallOptions()),
              message)
          .get();
    } catch (InterruptedException | ExecutionException ex) {
      logger.error("Attempt to send port value failed", ex);
    }
  }

  /**
   * A blank result, such as "" or only whitespace, gives empty. Any other JSON is parsed and cast,
   * so a message of another type throws ClassCastException. RPC failures surface as
   * ExecutionException.
   */
  public final Optional<TestabilityMessage> fetchTestability(MethodIdentifier method)
      throws IOException, ExecutionException, InterruptedException {
    MethodRef request =
        MethodRef.newBuilder()
            .setClassName(method.getClassName())
            .setMethodName(method.getMethodName())
            .setMethodDescriptor(method.getDescriptor())
            .build();

    MessageResponse response =
        ClientCalls.futureUnaryCall(
            stub.getChannel()
                .newCall(ClientCallbackServiceGrpc.getGetTestabilityMethod(), stub.getCallOptions()),
            request)
            .get();
    String json = response.getResultJson();
    if (!StringUtils.isBlank(json)) {
      return Optional.of((TestabilityMessage) BaseMessage.fromJson(json));
    }
    return Optional.empty();
  }

  /**
   * Reuses the shared stub, so the lookup sees the same channel and call options.
   */
  public final Set<MethodIdentifier> findMethods(String className)
      throws InterruptedException, ExecutionException {
    return MethodLookups.ClientStubs.lookupMethods(stub, className);
  }
}
