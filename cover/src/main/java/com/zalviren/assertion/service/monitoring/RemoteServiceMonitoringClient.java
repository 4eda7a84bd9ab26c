package com.zalviren.assertion.service.monitoring;

import com.zalviren.assertion.protobuf.Empty;
import com.zalviren.assertion.protobuf.LogLevelProto;
import com.zalviren.assertion.protobuf.LogMessageProto;
import com.zalviren.assertion.protobuf.PortProto;
import com.zalviren.assertion.protobuf.RemoteServiceMonitoringGrpc;

import io.grpc.ManagedChannel;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.NettyChannelBuilder;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

/**
 * The service process's side of the monitoring service that its launcher runs on loopback: it
 * reports the service's port and log lines there.
 */
public class RemoteServiceMonitoringClient {
  private static final long TIMEOUT_SECONDS = 5;

  private final RemoteServiceMonitoringGrpc.RemoteServiceMonitoringBlockingStub stub;

  /** @param port the port of the launcher's monitoring server */
  public RemoteServiceMonitoringClient(int port) {
    ManagedChannel channel = NettyChannelBuilder
        .forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        .usePlaintext()
        .build();
    this.stub = RemoteServiceMonitoringGrpc.newBlockingStub(channel);
  }

  private RemoteServiceMonitoringGrpc.RemoteServiceMonitoringBlockingStub call() {
    return stub.withDeadlineAfter(TIMEOUT_SECONDS, TimeUnit.SECONDS);
  }

  /** Whether the monitoring server answers. */
  public boolean ping() {
    try {
      call().ping(Empty.getDefaultInstance());
      return true;
    } catch (StatusRuntimeException e) {
      return false;
    }
  }

  public void sendPort(int port) {
    call().sendPort(PortProto.newBuilder().setPort(port).build());
  }

  /** Logs an error in the launching process. */
  public void log(String message) {
    log(message, LogLevelProto.Error);
  }

  public void log(String message, LogLevelProto level) {
    call().log(LogMessageProto.newBuilder().setMessage(message).setLevel(level).build());
  }
}
