/*
 * Factory for Analyzer2 clients, where createStub wraps a gRPC channel in a GrpcAnalyzerClient.
 */
package com.zalviren.cover.service.analyzer;

import com.zalviren.cover.service.ClientFactory;
import com.zalviren.cover.service.analyzer.impl.GrpcAnalyzerClient;

import io.grpc.ManagedChannel;

/**
 * Client factory for analyzer clients.
 */
public final class AnalyzerClientFactory extends ClientFactory<Analyzer2> {

  /**
   * Each call builds a new client over the given channel.
   */
  private static GrpcAnalyzerClient createStub(ManagedChannel channel) {
    return new GrpcAnalyzerClient(channel);
  }

  static {
    Main.class.getCanonicalName();
  }
}
