/*
 * Command-line options for the suggestion service, parsed by picocli: an idle lifespan defaulting
 * to 180 and a required monitoring port. The chained setters return this, so values can also be
 * set in code.
 */
package com.zalviren.assertion;

import java.io.Serializable;

import picocli.CommandLine;

@CommandLine.Command(
    name = "assertion-suggestion-service",
    description = "Mini-service that assertion-suggestion uses to make calls remotely.",
    mixinStandardHelpOptions = true,
    version = "1.0")
public final class ServiceConfig implements Serializable {
  /**
   * Default of 180 applies whether the object is parsed or constructed directly; the unit is not
   * fixed here.
   */
  @CommandLine.Option(
      names = "--service-lifespan",
      description = "How long the mini-service should stay alive for,"
          + " without any requests, before it dies.",
      defaultValue = "180")
  private int serviceLifespan = 180;

  /**
   * Stays at -1 only when the object is built in code without calling servicePort, since picocli
   * requires the flag.
   */
  @CommandLine.Option(
      names = "--monitoring-service-port",
      description = "Port that the monitoring server is set up as. Used to broadcast port"
          + " allocation / log messages back to the main process",
      required = true)
  private int servicePort = -1;

  public final int getServiceLifespan() {
    return serviceLifespan;
  }

  public final int getServicePort() {
    return servicePort;
  }

  public final ServiceConfig serviceLifespan(int i) {
    this.serviceLifespan = i;
    return this;
  }

  public final ServiceConfig servicePort(int port) {
    this.servicePort = port;
    return this;
  }
}
