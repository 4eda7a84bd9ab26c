package com.zalviren.cover.service;

import com.zalviren.cover.sandbox.tls.CertificateAuthority;
import com.zalviren.cover.utils.DefaultConfiguration;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * A service that runs in a JVM of its own, started from its main class with the class path of
 * this program, and told its lifespan and the port of the launcher's callback server.
 */
public abstract class ForkedService<Client extends ServiceClient> implements ServiceClientFactory<Client> {
  private final String mainClassName;
  private final Path executablePath;
  private Duration idleTimeout = DefaultConfiguration.ANALYZER_SERVICE_IDLE_TIMEOUT;
  @Nullable private Duration serviceTimeout;
  private Map<String, String> environment = Collections.emptyMap();
  private List<String> systemProperties = Collections.emptyList();
  private boolean includeSystemEnvironment = true;

  /**
   * @param mainClassName the service's main class
   * @param executablePath the {@code java} executable that runs it
   */
  protected ForkedService(final String mainClassName, final Path executablePath) {
    this.mainClassName = mainClassName;
    this.executablePath = executablePath;
  }

  /** @param idleTimeout how long the service lives without calls */
  public final ForkedService<Client> setIdleTimeout(final Duration idleTimeout) {
    this.idleTimeout = idleTimeout;
    return this;
  }

  /** @param serviceTimeout how long the service may take to start and answer */
  public final ForkedService<Client> setServiceTimeout(final Duration serviceTimeout) {
    this.serviceTimeout = serviceTimeout;
    return this;
  }

  /** @param systemProperties {@code -Dname=value} arguments for the service's JVM */
  public final ForkedService<Client> setSystemProperties(final List<String> systemProperties) {
    this.systemProperties = systemProperties;
    return this;
  }

  /** @param environment environment variables that the service gets beside (or instead of) this process's */
  public final ForkedService<Client> setEnvironment(final Map<String, String> environment) {
    this.environment = environment;
    return this;
  }

  /** @param includeSystemEnvironment whether the service gets this process's environment */
  public final ForkedService<Client> setIncludeSystemEnvironment(final boolean includeSystemEnvironment) {
    this.includeSystemEnvironment = includeSystemEnvironment;
    return this;
  }

  @Override
  public boolean useLocalLogging() {
    return false;
  }

  @Override
  public List<String> buildCommand(final String configFile, final int monitoringPort) {
    final List<String> command = new ArrayList<>();
    command.add(executablePath.toString());
    command.add("-cp");
    command.add(classPath());
    command.addAll(systemProperties);
    if (!configFile.isEmpty()) {
      command.add("-Dlogback.configurationFile=" + configFile);
    }
    command.add("-D" + CertificateAuthority.DIRECTORY_PROPERTY + "=" + CertificateAuthority.directory());
    command.add(mainClassName);
    command.addAll(Arrays.asList(
        "--service-lifespan", Long.toString(idleTimeout.getSeconds()),
        "--monitoring-service-port", Integer.toString(monitoringPort)));
    return command;
  }

  /**
   * The class path of this program: where this class was loaded from (the program's jar when a
   * launcher loads it), then the JVM's class path.
   */
  private String classPath() {
    final String classPath = System.getProperty("java.class.path");
    final CodeSource source = getClass().getProtectionDomain().getCodeSource();
    if (source == null) {
      return classPath;
    }
    try {
      final String own = Paths.get(source.getLocation().toURI()).toString();
      return classPath.isEmpty() ? own : own + File.pathSeparator + classPath;
    } catch (URISyntaxException e) {
      return classPath;
    }
  }

  @Override
  public List<String> getCommand() {
    return Arrays.asList(executablePath.toString(), "-XshowSettings:properties", "-version");
  }

  @Override
  public boolean isEnvironmentPropagated() {
    return includeSystemEnvironment;
  }

  @Override
  public Map<String, String> getEnvironmentOverrides() {
    return environment;
  }

  @Override
  public Path getWorkingDirectory() {
    return Paths.get("").toAbsolutePath();
  }

  @Override
  public Optional<Duration> getStartupTimeout() {
    return Optional.ofNullable(serviceTimeout);
  }
}
