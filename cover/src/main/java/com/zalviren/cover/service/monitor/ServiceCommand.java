package com.zalviren.cover.service.monitor;

import com.zalviren.cover.analytics.api.Telemetry;
import com.zalviren.cover.logging.LogLevel;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.logging.RemoteLogAppender;
import com.zalviren.cover.service.rpc.CallbackClient;
import com.zalviren.cover.service.rpc.TelemetryReporter;
import com.zalviren.cover.utils.Platform;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.Marker;

import picocli.CommandLine;

/**
 * A base class to define the top-level command within a service. It
 * comes with the necessary commandline parsing and interprocess links
 * and can be customized just by implementing a command line parser
 * and a server implementation. The {@link MonitoredServer} that is
 * returned from {@link #createServer(ServiceOptions, CallbackClient)}
 * will correspond to the lifetime of the top-level process and the
 * process will be shut down when the service indicates it is no
 * longer required.
 */
public abstract class ServiceCommand<ServerClass extends MonitoredServer> {
  private static final Logger log =
    LoggerFactory.getLogger(ServiceCommand.class);
  private static final Marker marker = LoggerFactory.getMarker();
  private static final Duration timeout = Duration.ofSeconds(10);

  /**
   * Exit codes: 0 normal exit, 219 server failure, 220 help shown, 221 bad arguments, 222 lifespan
   * not positive, 223 monitor unreachable, 224 unsupported platform.
   */
  public final int runCommand(final String[] args,
                              final ServiceOptions options) {
    final CommandLine commandLine = new CommandLine(options);
    // Unknown arguments are collected rather than rejected.
    commandLine.setUnmatchedArgumentsAllowed(true);
    CommandLine.ParseResult parseResult = null;
    // A parse exception, such as a missing required option, prints usage and returns 221.
    try {
      parseResult = commandLine.parseArgs(args);
    } catch (Exception ex) {
      commandLine.usage(System.out);
      log.error("Exception: " + ex.getMessage());
      return 221;
    }
    if (commandLine.isUsageHelpRequested()) {
      commandLine.usage(System.out);
      return 220;
    } else if (!parseResult.errors().isEmpty()) {
      log.error("Error parsing commandline.");
      for (Exception ex : parseResult.errors()) {
        log.error("Exception: " + ex.getMessage());
      }
      return 221;
    } else if (!Platform.is64BitJvm()) {
      return 224;
    }
    if (options.isDebugLog()) {
      LoggerFactory.setLogLevel(LogLevel.DEBUG);
    } else {
      LoggerFactory.setLogLevel(LogLevel.INFO);
    }
    log.info(marker, "Starting new remote monitor client");
    CallbackClient client = new CallbackClient(options.getServicePort());
    // Waits up to 10 seconds for the monitor before giving up with 223.
    if (!client.isReady(timeout)) {
      log.error("Could not connect to remote service monitor");
      return 223;
    }
    // Log forwarding and telemetry go through the client, so they are attached only once it is
    // ready.
    RemoteLogAppender.setRemoteLogger(client, getServiceName());
    Telemetry.setDefault(new TelemetryReporter(client));
    // Checked after connecting, so a 222 result still requires a reachable monitor.
    if (options.getServiceLifespan() <= 0) {
      return 222;
    } else {
      try {
        log.info(marker, "Attempting to start remote server.");
        final MonitoredServer server = createServer(options, client);
        // The order matters: the port exists only after start(), attachMonitor() reports it, and
        // run() needs the attached client.
        server.start();
        Integer port = server.getPort();
        server.attachMonitor(client);
        server.run();
        log.info(marker, "Exiting service.");
        return 0;
      } catch (Throwable ex) {
        log.info(marker,
                 "Caught exception while starting or cycling the server: {}",
                 ex.toString());
        return 219;
      }
    }
  }

  protected abstract ServerClass createServer(ServiceOptions options,
                                              CallbackClient client);

  protected abstract String getServiceName();
}
