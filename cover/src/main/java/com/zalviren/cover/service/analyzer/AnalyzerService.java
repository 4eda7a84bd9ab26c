package com.zalviren.cover.service.analyzer;

import com.zalviren.cover.service.ClientConnection;
import com.zalviren.cover.service.ForkedService;
import com.zalviren.cover.service.PortProvider;
import com.zalviren.cover.service.analyzer.grpc.RemoteAnalyzer;
import com.zalviren.cover.service.monitor.ChannelClientHolder;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;

import javax.net.ssl.SSLException;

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
  public final ClientConnection<AnalyzerApi> createClient(final PortProvider connection) throws SSLException {
    // Each connection gets its own RemoteAnalyzer, built on that connection's channel.
    return new ChannelClientHolder<>(connection, RemoteAnalyzer::new);
  }

  /**
   * Whether the service's calls may take the long default timeout instead of their own: so when
   * the service runs under a debugger.
   *
   * @return true if this JVM has a debugger agent
   */
  public static boolean isTimeoutOverrideEnabled() {
    return ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
        .anyMatch(argument -> argument.contains("jdwp"));
  }
}
