package com.zalviren.cover.service.rpc;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.service.analyzer.ClassAnalyzer;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Process internal server that queries method information.
 */
public class LocalServer {
  private static final Logger logger = LoggerFactory.getLogger(LocalServer.class);

  private final InetSocketAddress address;
  private final Server server;
  private final AnalyzerService service;

  public LocalServer(ClassAnalyzer analyzer) {
    this.address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);

    service = new AnalyzerService(analyzer);
    server = NettyServerBuilder.forAddress(address).addService(service).build();
    try {
      server.start();
      server.getPort();
    } catch (IOException ex) {
      // A failed start is ignored here.
    }
  }

  public final int getPort() {
    return service.getPort();
  }

  public final int getBoundPort() {
    return server.getPort();
  }

  public final InetAddress getAddress() {
    return address.getAddress();
  }

  /** Stop the server. */
  public final void stop() {
    // Stop only a server that exists and is not yet shut down.
    if (server != null && !server.isShutdown()) {
      server.shutdown();

      try {
        server.awaitTermination(5L, TimeUnit.SECONDS);
      } catch (InterruptedException ex) {
        server.shutdownNow(); // last resort termination
      }
    }
  }
}
