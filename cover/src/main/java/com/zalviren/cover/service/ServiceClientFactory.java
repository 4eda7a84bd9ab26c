package com.zalviren.cover.service;

import java.io.IOException;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * What the {@link RemoteServiceLauncher} needs to know to start a service process and connect a
 * client to it.
 */
public interface ServiceClientFactory<Client extends ServiceClient> {
  String getServiceName();

  /** @return whether the service logs to a local file rather than to the launching process */
  boolean useLocalLogging();

  /**
   * @param configFile the logging configuration of the service process
   * @param monitoringPort the port of the launcher's callback server
   * @return the command that starts the service process, a list that can still be changed
   * @throws IOException if a part of the command is not available
   */
  List<String> buildCommand(String configFile, int monitoringPort) throws IOException;

  /** @return a command with the service's Java that prints its system properties */
  List<String> getCommand();

  boolean isEnvironmentPropagated();

  Map<String, String> getEnvironmentOverrides();

  Path getWorkingDirectory();

  Optional<Duration> getStartupTimeout();

  /**
   * @param port the port that the service process reported
   * @return the connection to the service
   * @throws IOException if the connection cannot be made (an {@code SSLException} for TLS)
   * @throws CertificateException if a certificate cannot be read
   */
  ClientConnection<Client> createClient(PortProvider port) throws IOException, CertificateException;
}
