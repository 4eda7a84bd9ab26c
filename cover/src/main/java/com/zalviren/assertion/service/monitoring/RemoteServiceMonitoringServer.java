package com.zalviren.assertion.service.monitoring;

import com.zalviren.assertion.protobuf.Empty;
import com.zalviren.assertion.protobuf.LogMessageProto;
import com.zalviren.assertion.protobuf.PortProto;
import com.zalviren.assertion.protobuf.RemoteServiceMonitoringGrpc;
import com.zalviren.cover.logging.LoggerFactory;

import io.grpc.Server;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.slf4j.Logger;

/**
 * The monitoring server that the launching process runs on a free loopback port for one service
 * process: it learns the port of the service's server and logs the service's log lines.
 */
public class RemoteServiceMonitoringServer {
  private static final Logger logger = LoggerFactory.getLogger(RemoteServiceMonitoringServer.class);

  private final Server server;
  /** 0 until the service has reported its port. */
  private volatile int remoteServerPort;

  public RemoteServiceMonitoringServer() {
    server = NettyServerBuilder
        .forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        .addService(new Monitoring())
        .build();
    try {
      server.start();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The port of this monitoring server, passed to the service process. */
  public int getPort() {
    return server.getPort();
  }

  /** The port of the service's own server; 0 while not reported. */
  public int getRemoteServerPort() {
    return remoteServerPort;
  }

  public void stop() {
    server.shutdownNow();
  }

  private final class Monitoring extends RemoteServiceMonitoringGrpc.RemoteServiceMonitoringImplBase {
    @Override
    public void ping(Empty request, StreamObserver<Empty> responseObserver) {
      responseObserver.onNext(Empty.getDefaultInstance());
      responseObserver.onCompleted();
    }

    @Override
    public void sendPort(PortProto request, StreamObserver<Empty> responseObserver) {
      remoteServerPort = request.getPort();
      responseObserver.onNext(Empty.getDefaultInstance());
      responseObserver.onCompleted();
    }

    @Override
    public void log(LogMessageProto request, StreamObserver<Empty> responseObserver) {
      String message = request.getMessage();
      switch (request.getLevel()) {
        case Trace: logger.trace(message); break;
        case Debug: logger.debug(message); break;
        case Warn: logger.warn(message); break;
        case Error: logger.error(message); break;
        default: logger.info(message); break;
      }
      responseObserver.onNext(Empty.getDefaultInstance());
      responseObserver.onCompleted();
    }
  }
}
