/*
 * Entry point of the analyzer service process: main prepares logging and system state, then runs
 * the service that createService builds and exits with the code that run returns. ServiceBase
 * supplies run, and this class adds the service name and the AnalyzerService factory.
 */
package com.zalviren.cover.service.analyzer;

import com.zalviren.cover.commons.init.Initializer;
import com.zalviren.cover.commons.init.SystemSetup;
import com.zalviren.cover.commons.system.ProcessArgs;
import com.zalviren.cover.logging.PhaseTracker;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.logging.Phase;
import com.zalviren.cover.service.analyzer.impl.AnalyzerService;
import com.zalviren.cover.service.rpc.client.AnalyzerClient;
import com.zalviren.cover.service.rpc.server.ServiceArgs;
import com.zalviren.cover.service.rpc.server.ServiceBase;

import java.util.Arrays;

import org.slf4j.Logger;

/**
 * Analyzer service main class.
 */
public class Main extends ServiceBase<AnalyzerService> {

  private static final Logger LOG = LoggerFactory.getLogger(Main.class);

  @Override
  protected final String getServiceName() {
    return "analyzer";
  }

  public static void main(String[] args) {
    PhaseTracker.setPhase(Phase.CREATING_PHASE);
    long jvmHeapSizeBytes = Runtime.getRuntime().maxMemory();
    // Integer division gives whole MiB: a 4294967296-byte maximum heap logs 4096.
    long jvmHeapSizeMiB = jvmHeapSizeBytes / (1024L * 1024L);
    LOG.debug("Service heap size: {} MB", jvmHeapSizeMiB);
    LOG.trace("Starting server with args: {}", ProcessArgs.toCommandLine("java", true, Arrays.asList(args)));
    // Logging configuration, system setup and initialization run in this order before the service
    // is created.
    LoggerFactory.configure();
    SystemSetup.setUp();
    Initializer.initialize();
    // The value returned by run becomes the process exit status.
    System.exit(new Main().run(args, new ServiceArgs()));

  }

  @Override
  protected final AnalyzerService createService(ServiceArgs serviceArgs, AnalyzerClient delegate) {
    // Receives the service arguments and the delegate client from the base class.
    return new AnalyzerService(serviceArgs, delegate);
  }
}
