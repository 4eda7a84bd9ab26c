package com.zalviren.cover.service.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.system.Timeouts;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.sandbox.tls.CertificateAuthority;
import com.zalviren.cover.service.RemoteServiceLauncher;
import com.zalviren.cover.service.ServiceClient;
import com.zalviren.cover.service.analyzer.grpc.LocalAnalyzer;
import com.zalviren.cover.service.analyzer.grpc.RemoteAnalyzer;
import com.zalviren.cover.service.analyzer.messages.AnalyzerServiceGrpc;
import com.zalviren.cover.service.analyzer.messages.EmptyMessage;
import com.zalviren.cover.service.monitor.ChannelClientHolder;
import com.zalviren.cover.service.monitor.PortHolder;
import com.zalviren.cover.service.rpc.LocalServer;

import io.grpc.CallOptions;
import io.grpc.stub.ClientCalls;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The analyzer service in its own JVM and the analyzer in this one: an analysis of a method runs
 * through the dummy engine that the configuration names, and its results or errors come back.
 */
class AnalyzerServiceIT {
  private static final Path java = Paths.get(System.getProperty("java.home"), "bin", "java");
  private static final List<MethodIdentifier> methods =
      Collections.singletonList(MethodIdentifier.of("java.lang.String", "toLowerCase", "()Ljava/lang/String;"));

  @TempDir Path dir;

  @Test
  void serviceReportsItsPortAnswersItsCallsAndStopsWhenIdle() throws Exception {
    final LocalServer callback = new LocalServer(null);
    final Process service = new ProcessBuilder(java.toString(), "-cp", System.getProperty("java.class.path"),
        "-D" + CertificateAuthority.DIRECTORY_PROPERTY + "=" + CertificateAuthority.directory(),
        Main.class.getName(), "--service-lifespan", "3",
        "--monitoring-service-port", Integer.toString(callback.getBoundPort())).inheritIO().start();
    try {
      final long end = System.currentTimeMillis() + 60_000;
      while (callback.getPort() == 0 && service.isAlive() && System.currentTimeMillis() < end) {
        Thread.sleep(100);
      }
      final PortHolder port = new PortHolder(callback.getPort());
      final AnalyzerApi analyzer = new ChannelClientHolder<AnalyzerApi>(port, RemoteAnalyzer::new).newClient();
      assertTrue(analyzer.isAvailable());
      analyze(analyzer, "SUCCESS_ONE_RESULT", 1);
      final boolean[] signatureValid = {true};
      new ChannelClientHolder<ServiceClient>(port, channel -> {
        signatureValid[0] = ClientCalls.blockingUnaryCall(channel, AnalyzerServiceGrpc.getIsSignatureValidMethod(),
            CallOptions.DEFAULT, EmptyMessage.getDefaultInstance()).getValue();
        return () -> true;
      }).newClient();
      assertFalse(signatureValid[0], "an unsigned build passed the signature check");
      analyzer.closeService();
      assertTrue(service.waitFor(60, TimeUnit.SECONDS), "still running past its lifespan");
      assertEquals(0, service.exitValue());
    } finally {
      service.destroyForcibly();
      callback.stop();
    }
  }

  @Test
  void dummyScenariosGiveTheirOutcomeThroughTheForkedService() {
    final RemoteServiceLauncher<AnalyzerApi> launcher =
        RemoteServiceLauncher.create(new AnalyzerService(java).setServiceTimeout(Duration.ofSeconds(60)));
    try {
      final AnalyzerApi analyzer = launcher.connect(null);
      analyze(analyzer, "SUCCESS_ONE_RESULT", 1);
      analyze(analyzer, "NEW_ANALYSIS_SHORT", 0);
      analyze(analyzer, "CHECK_JVM_ARGS", 0);
      assertTrue(assertThrows(AnalyzerException.class, () -> analyze(analyzer, "ERROR_CONFIGURE", 0))
          .getCause().getMessage().contains("Initialization failed"));
      assertTrue(assertThrows(BaseException.class, () -> analyze(analyzer, "BASE_EXCEPTION_CONFIGURE", 0))
          .getBaseMessage() instanceof UnexpectedMessage);
      assertThrows(AnalyzerException.class, () -> analyze(analyzer, "BASE_EXCEPTION_NEW_ANALYSIS", 0));
      analyze(analyzer, "SUCCESS_ONE_RESULT", 1);
      assertThrows(AnalyzerException.class, () -> analyze(analyzer, "ERROR_NEXT_RESULT", 0));
    } finally {
      launcher.shutdown();
    }
  }

  @Test
  void configuringAgainAfterClosingTheServiceBuildsANewEngine() {
    final RemoteServiceLauncher<AnalyzerApi> launcher =
        RemoteServiceLauncher.create(new AnalyzerService(java).setServiceTimeout(Duration.ofSeconds(60)));
    try {
      final AnalyzerApi analyzer = launcher.connect(null);
      analyze(analyzer, "SUCCESS_ONE_RESULT", 1);
      analyzer.closeService();
      final AnalyzerConfig config = new AnalyzerConfig(
          Configuration.buildConfiguration(dir, Classpath.parseClasspath(dir.resolve("SUCCESS_ONE_RESULT").toString()))
              .withPerMethodTimeouts(Timeouts.ofMillis(20_000, 60_000, 240_000)));
      config.dummy = "ERROR_CONFIGURE";
      assertTrue(assertThrows(AnalyzerException.class, () -> analyzer.configureAnalysisDriver(config),
          "the closed engine of the same classpath was taken again").getCause().getMessage()
          .contains("Initialization failed"));
    } finally {
      launcher.shutdown();
    }
  }

  @Test
  void localAnalyzerRunsTheAnalysisInThisProcess() {
    final LocalAnalyzer analyzer = new LocalAnalyzer();
    analyze(analyzer, "SUCCESS_ONE_RESULT", 1);
    assertThrows(AnalyzerException.class, () -> analyze(analyzer, "ERROR_CLOSE_REQUEST", 0));
  }

  /** Configures the analyzer with the scenario, runs a request to its end and closes it. */
  private void analyze(AnalyzerApi analyzer, String scenario, int results) {
    final AnalyzerConfig config = new AnalyzerConfig(
        Configuration.buildConfiguration(dir, Classpath.parseClasspath(dir.resolve(scenario).toString()))
            .withPerMethodTimeouts(Timeouts.ofMillis(20_000, 60_000, 240_000)));
    config.dummy = scenario;
    config.testSourcePath = dir;
    analyzer.configureAnalysisDriver(config);
    final int request = analyzer.newAnalysisRequest(methods);
    for (int i = 0; i < results; i++) {
      final ServiceResult result = analyzer.nextAnalysisResultAsPatch(request, Collections.emptyMap(), dir);
      assertTrue(result.isPresent() && !result.hasFailed(), scenario);
      assertEquals(methods, result.methodIdentifiers);
      assertEquals(1, result.testPatches.size());
    }
    assertFalse(analyzer.nextAnalysisResultAsPatch(request, Collections.emptyMap(), dir).isPresent(), scenario);
    analyzer.closeAnalysisRequest(request);
  }
}
