/*
 * Starts the analyzer service process. It marks the creating phase, logs the maximum heap and the
 * launch command line, and configures logging. It then initializes the parser and resolver support
 * and hands the arguments to the inherited command runner. The runner gets its server from
 * createServer, which wraps the parsed options and the callback client in an AnalyzerServer.
 */
package com.zalviren.cover.service.analyzer;

import com.zalviren.cover.commons.parsing.ParserInitializer;
import com.zalviren.cover.commons.parsing.ResolverInitializer;
import com.zalviren.cover.commons.system.Logging;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.logging.Phase;
import com.zalviren.cover.logging.PhaseTracker;
import com.zalviren.cover.service.analyzer.grpc.AnalyzerServer;
import com.zalviren.cover.service.monitor.ServiceCommand;
import com.zalviren.cover.service.monitor.ServiceOptions;
import com.zalviren.cover.service.rpc.CallbackClient;

import java.util.Arrays;

import org.slf4j.Logger;

/**
 * The entrypoint to the `analyzer` service.
 */
public class Main extends ServiceCommand<AnalyzerServer> {

  private static final Logger logger = LoggerFactory.getLogger(Main.class);

  @Override
  protected final String getServiceName() {
    return "analyzer";
  }

  /**
   * Launches the 'analyzer' server
   *
   * @param args the command line arguments
   */
  public static void main(String[] args) {
    PhaseTracker.setPhase(Phase.CREATING_PHASE);

    final long heapSize = Runtime.getRuntime().maxMemory();
    // The heap is logged in whole mebibytes: for example, 2147483648 bytes divided by 1048576
    // gives 2048.
    logger.debug("Service heap size: {} MB", heapSize / (1024 * 1024));

    // Record how this process was launched.
    logger.trace("Starting server with args: {}", Logging.formatCommandLine("java", true, Arrays.asList(args)));

    // Initialize logging config
    LoggerFactory.configure();

    ParserInitializer.initialize();
    ResolverInitializer.initialize();

    // The int returned by runCommand becomes the process exit status, so the launching process
    // sees success or failure through it.
    System.exit(new Main().runCommand(args, new ServiceOptions()));
  }

  @Override
  protected final AnalyzerServer createServer(final ServiceOptions serviceOptions, final CallbackClient launchOptions) {
    return new AnalyzerServer(serviceOptions, launchOptions);
  }
}
