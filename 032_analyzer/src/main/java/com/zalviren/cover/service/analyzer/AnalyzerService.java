package com.zalviren.cover.service.analyzer;

import com.zalviren.cover.service.ForkedService;
import com.zalviren.cover.service.ServiceClient;
import com.zalviren.cover.service.ServiceConnection;
import com.zalviren.cover.service.analyzer.grpc.RemoteAnalyzer;
import com.zalviren.cover.service.common.server.GrpcServiceClient;

import java.nio.file.Path;

/**
 * Service that launches the analyzer from {@link Main} and connects to it over gRPC.
 */
public final class AnalyzerService extends ForkedService<AnalyzerApi> {

  /**
   * The forked process is started with this class as its entry point, so it must stay in step with
   * Main.
   */
  private static final String mainClassName = Main.class.getCanonicalName();

  public AnalyzerService(final Path executablePath) {
    super(mainClassName, executablePath);
  }

  @Override
  public final String getServiceName() {
    return "analyzer";
  }

  @Override
  public final ServiceClient<AnalyzerApi> createClient(final ServiceConnection connection) {
    // Each connection gets its own RemoteAnalyzer, built on that connection's channel.
    return new GrpcServiceClient<>(connection, RemoteAnalyzer::new);
  }
}
