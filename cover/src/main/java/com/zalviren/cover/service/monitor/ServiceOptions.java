/*
 * Holds the picocli-parsed options for a service. Parsing fails unless both --service-lifespan and
 * --monitoring-service-port are given, so their -1 defaults only last until options are parsed or
 * set in code.
 */
package com.zalviren.cover.service.monitor;

import java.io.Serializable;

import picocli.CommandLine;

/**
 * A general set of Command line options to control a command line coverage
 * service.
 */
@CommandLine.Command(name = "assertion-suggestion-service", mixinStandardHelpOptions = true, version = "1.0")
public class ServiceOptions implements Serializable {
  @CommandLine.Option(names = "--service-lifespan",
    required = true)
  private int serviceLifespan = -1;

  @CommandLine.Option(names = "--monitoring-service-port",
    required = true)
  private int servicePort = -1;

  /**
   * This option is optional, so it stays -1 when it is not given.
   */
  @CommandLine.Option(names = "--index-service-port")
  private int indexPort = -1;

  @CommandLine.Option(names = "--debug-log",
    description = "Produce debug-level log files.", defaultValue = "false",
    hidden = true)
  private boolean debugLog;

  public int getServiceLifespan() {
    return serviceLifespan;
  }

  public int getServicePort() {
    return servicePort;
  }

  public int getIndexPort() {
    return indexPort;
  }

  @SuppressWarnings("WeakerAccess")
  public boolean isDebugLog() {
    return debugLog;
  }

  /**
   * Returns this so that settings can be chained when options are built in code instead of parsed.
   */
  public ServiceOptions serviceLifespan(final int serviceLifespan) {
    this.serviceLifespan = serviceLifespan;
    return this;
  }

  public ServiceOptions servicePort(final int servicePort) {
    this.servicePort = servicePort;
    return this;
  }
}
