package com.zalviren.assertion.service.remote;

import com.zalviren.assertion.ServiceConfig;
import com.zalviren.assertion.protobuf.LogLevelProto;
import com.zalviren.assertion.service.monitoring.RemoteServiceMonitoringClient;
import com.zalviren.cover.logging.LoggerFactory;

import org.slf4j.Logger;

import picocli.CommandLine;

/**
 * This is the program that runs in a separate process to create
 * assertion suggestions for tests remotely.
 */
public class RemoteAssertionProcess {

  private static final Logger logger = LoggerFactory.getLogger(RemoteAssertionServer.class);

  /**
   * Starts a gRPC server and broadcasts its port to the monitoring service. The server
   * shuts down once it has been idle for the configured service lifespan.
   *
   * @param commandlineArguments Please add ServiceConfig components.
   */
  public static void main(
      String[] commandlineArguments
  ) {
    ServiceConfig parameters = new ServiceConfig();
    CommandLine commandlineParser = new CommandLine(parameters);
    // unmatched arguments are expected - we only want a few arguments in this
    // object, all the rest should be ignored - without the call below,
    // parseArgs will include the unmatched arguments in the errors list.
    commandlineParser.setUnmatchedArgumentsAllowed(true);
    CommandLine.ParseResult commandlineResults;
    try {
      // Each failed exit returns without reaching System.exit below.
      commandlineResults = commandlineParser.parseArgs(commandlineArguments);
    } catch (Exception e) {
      commandlineParser.usage(System.out);
      logger.error("Exception: " + e.getMessage());
      return;
    }
    if (commandlineParser.isUsageHelpRequested()) {
      commandlineParser.usage(System.out);
      return;
    } else if (!commandlineResults.errors().isEmpty()) {
      logger.error("Error parsing commandline.");
      for (Exception e : commandlineResults.errors()) {
        logger.error("Exception: " + e.getMessage());
      }
      return;
    }
    // The service port names the monitoring endpoint this process reports to. It is not the port
    // of the server started below.
    RemoteServiceMonitoringClient monitoringClient =
        new RemoteServiceMonitoringClient(parameters.getServicePort());
    // check that monitoring client works; if not, exit quietly
    if (!monitoringClient.ping()) {
      return;
    }

    // A lifespan of zero or less would make the idle check fire almost at once, so it is rejected.
    // The rejection is reported through the monitoring client.
    if (0 >= parameters.getServiceLifespan()) {
      monitoringClient.log(
          "Service lifespan must greater than 0."
      );
      return;
    }

    try {
      // startup
      monitoringClient.log(
          "Attempting to start remote server.", LogLevelProto.Debug
      );
      RemoteAssertionServer server =
          new RemoteAssertionServer(parameters.getServiceLifespan());
      // The server binds port 0, so its real port is known only after start. Start must come
      // before sendPort.
      server.start();
      monitoringClient.log(
          "Remote server started.", LogLevelProto.Debug
      );
      // transmit
      monitoringClient.sendPort(server.getPort());
      monitoringClient.log(
          "Port broadcast. Cycling until shutdown", LogLevelProto.Debug
      );

      // wait
      server.cycleUntilShutdown();
    } catch (Throwable thrown) {
      monitoringClient.log(
          thrown.toString()
      );
    }
    // server stopped or failed -- exit
    System.exit(0);
  }
}
