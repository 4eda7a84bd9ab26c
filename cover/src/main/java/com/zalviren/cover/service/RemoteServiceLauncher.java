/*
 * Starts an analysis service as a separate process, connects a client to it, and tears everything
 * down on failure. connect drives up to three attempts of launchService, which builds a command
 * from the client factory, starts a local monitoring server that learns the port the service
 * reports, launches the process, then waits first for that port and then for the client to become
 * ready. Every failure path logs the captured process output and calls shutdown, which releases
 * the client, kills the process, deletes the output file and stops the monitoring server. Named
 * fault-injection triggers sit between the steps so each failure branch can be forced.
 */
package com.zalviren.cover.service;

import com.zalviren.cover.commons.system.FaultInjection;
import com.zalviren.cover.commons.system.Polling;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.environment.AnalysisServiceConnectionMessage;
import com.zalviren.cover.message.environment.EnvironmentMessage;
import com.zalviren.cover.message.environment.JvmNot64BitMessage;
import com.zalviren.cover.message.environment.ServiceConnectionCertificateMessage;
import com.zalviren.cover.message.environment.ServiceConnectionIOMessage;
import com.zalviren.cover.message.environment.ServiceConnectionNoPortSentMessage;
import com.zalviren.cover.message.environment.ServiceConnectionSSLMessage;
import com.zalviren.cover.message.environment.ServiceConnectionUnresponsiveMessage;
import com.zalviren.cover.message.environment.ServiceProcessExitedUnsuccessfullyMessage;
import com.zalviren.cover.message.environment.ServiceStartupComponentUnavailableMessage;
import com.zalviren.cover.message.environment.ServiceStartupIOMessage;
import com.zalviren.cover.message.environment.ServiceStartupInterruptedMessage;
import com.zalviren.cover.service.analyzer.ClassAnalyzer;
import com.zalviren.cover.service.monitor.PortHolder;
import com.zalviren.cover.service.rpc.LocalServer;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.utils.DefaultConfiguration;
import com.zalviren.cover.utils.Os;
import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.net.ssl.SSLException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.Marker;

@SuppressWarnings({"PMD.GodClass", "PMD.ExcessivePublicCount"})
public class RemoteServiceLauncher<Client extends ServiceClient> implements ClientProvider<Client> {
  private static final Logger logger = LoggerFactory.getLogger(RemoteServiceLauncher.class);
  private static final Marker logMarker = LoggerFactory.getMarker();
  private static final Duration defaultStartupTimeout = Duration.ofSeconds(5);
  // Static, so it is shared by every launcher in the JVM; set only after a launch fully succeeds
  // and never reset here.
  private static boolean started = false;
  // Null when no client is connected; launchService reuses the client inside it while that client
  // reports ready.
  private ClientConnection<Client> clientHolder;
  private final ServiceClientFactory<Client> clientFactory;
  private Process serviceProcess;
  // Temp file that receives the service's stdout and stderr; null when none exists or after it has
  // been deleted.
  @Nullable private Path outputFile;
  private LocalServer monitoringServer;
  // Cached after the first successful detection, so the version-probing process runs at most once
  // per launcher; it stays null after a failed probe, so the next launch probes again.
  @Nullable private Integer javaVersion;

  private RemoteServiceLauncher(ServiceClientFactory<Client> factory) {
    clientFactory = factory;
  }

  // Raw types let callers pass any factory; the returned launcher's client type is unchecked.
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static RemoteServiceLauncher create(ServiceClientFactory factory) {
    return new RemoteServiceLauncher<>(factory);
  }

  // Copies a classpath resource into a config folder under the default working directory, then
  // rewrites the temp-dir marker into a placeholder of the java.io.tmpdir system property. It
  // returns an empty string when the path has no file name or the copy fails, but still returns
  // the copied file's path when reading or rewriting it fails. A missing resource throws
  // NullPointerException.
  private static String extractConfigFile(String path) {
    URL file = Objects.requireNonNull(RemoteServiceLauncher.class.getResource(path));
    Path configFilePath;
    try {
      Path fileName = Paths.get(path).getFileName();
      if (fileName == null) {
        return "";
      }
      configFilePath =
          Paths.get(
              DefaultConfiguration.getDefaultWorkingDirectory().toString(), "diffblue", "config", fileName.toString());
      // Deleting first means a stale copy from an earlier run is always replaced.
      Files.deleteIfExists(configFilePath);
      FileUtils.copyURLToFile(file, configFilePath.toFile());
    } catch (IOException ioException) {
      return "";
    }

    String configFileContents;
    try {
      configFileContents =
          new String(Files.readAllBytes(configFilePath), Charset.defaultCharset());
    } catch (IOException ioException) {
      return configFilePath.toAbsolutePath().toString();
    }
    String updatedConfigFileContents =
        configFileContents.replace("{diffblue.tmpdir.marker}", "${java.io.tmpdir}");

    try {
      Files.write(
          configFilePath, updatedConfigFileContents.getBytes(Charset.defaultCharset()));
    } catch (IOException ioException) {
      return configFilePath.toAbsolutePath().toString();
    }

    return configFilePath.toAbsolutePath().toString();
  }

  @Override
  public final Client connect(ClassAnalyzer analyzer) {
    FaultInjection.Trigger<BaseException> startupIOException =
        FaultInjection.<BaseException>builder("single-startup-exception")
            .withException(
                () -> new BaseException(new ServiceStartupIOMessage("test", new IOException("injected"))))
            .build();
    FaultInjection.Trigger<BaseException> startupBurstOfDifferentExceptions =
        FaultInjection.<BaseException>builder("three-different-startup-exceptions")
            .withException(
                () -> new BaseException(new ServiceStartupIOMessage("test", new IOException("injected"))))
            .withException(() -> new BaseException(new ServiceConnectionUnresponsiveMessage("test", Duration.ofSeconds(5))))
            .withException(() -> new BaseException(new ServiceProcessExitedUnsuccessfullyMessage("test", 17)))
            .build();

    // Each failed attempt's message is kept, but only the first is ever thrown.
    List<EnvironmentMessage> errorHistory = new ArrayList<>();
    final int maxAttempts = 3;
    for (int attempt = 0; attempt < maxAttempts; ++attempt) {
      logger.info(logMarker, "Attempting to get service client, retry {}.", attempt + 1);
      try {
        startupIOException.inject();
        startupBurstOfDifferentExceptions.inject();
        FaultInjection.trigger("service-connection-unresponsive",
            () -> new BaseException(new ServiceConnectionUnresponsiveMessage("test", Duration.ofSeconds(5))));
        // A successful launch returns at once; all three attempts run only when each one throws
        // BaseException.
        return launchService(analyzer);
      } catch (BaseException e) {
        // Shutting down after each failure means the next attempt starts with no process, client
        // or monitoring server left over.
        shutdown();
        errorHistory.add((EnvironmentMessage) e.getBaseMessage());
        logger.info(logMarker, "Failed service start-up with critical error: {}", e.toString());
      }
    }
    shutdown();
    // Once a launch has succeeded in this JVM, a generic connection message is thrown instead of
    // the first attempt's error.
    if (started) {
      Throwable e = new Throwable("Failed to connect to analyzer service");
      throw new BaseException(new AnalysisServiceConnectionMessage(e));
    }
    // The cast assumes at least one message was recorded, which holds because the loop exits
    // without returning only after three caught failures.
    throw new BaseException((BaseMessage) errorHistory.get(0));
  }

  // Drains the output file in chunks sized by available() until it reports zero, so it logs what
  // the service wrote up to now; empty output logs nothing.
  private void logProcessOutput() {
    if (outputFile == null) {
      return;
    }
    try (FileInputStream output = new FileInputStream(outputFile.toFile())) {
      StringBuilder builder = new StringBuilder();
      for (int available = output.available(); available > 0; available = output.available()) {
        byte[] data = new byte[available];
        output.read(data);
        builder.append(new String(data, Charset.defaultCharset()));
      }
      if (builder.length() > 0) {
        logger.info(logMarker, "Service process output:\n{}", builder);
      }
    } catch (IOException e) {
      if (logger.isInfoEnabled(logMarker)) {
        logger.info(logMarker, "Could not read service process output.");
      }
    }
  }

  @SuppressWarnings("unchecked")
  private Client launchService(ClassAnalyzer analyzer) {
    ServiceClient existingClient;
    // The assignment inside the condition lets one check both fetch the client and test readiness;
    // any other state falls through to a fresh launch.
    if (clientHolder != null
        && (existingClient = clientHolder.getClient()) != null
        && existingClient.isReady()) {
      return (Client) existingClient;
    }
    // Clears any half-built state, such as a client that is no longer ready, before new resources
    // are created.
    shutdown();

    final String name = clientFactory.getServiceName();
    boolean shouldUseLocalLogging = clientFactory.useLocalLogging();
    // The logging config is chosen by the factory: a local-file config or a remote-service config,
    // extracted to disk so the service process can read it by path.
    String configFile =
        extractConfigFile(
            shouldUseLocalLogging
                ? "/logback-to-local-file.xml"
                : "/logback-remote-service.xml");

    logger.info(logMarker, "Starting monitoring server.");
    // The monitoring server must exist before the command is built because its bound port is
    // passed to the service.
    monitoringServer = new LocalServer(analyzer);
    logger.info(
        logMarker,
        "Monitoring server listening on {}:{}",
        monitoringServer.getAddress(),
        monitoringServer.getBoundPort());
    final List<String> command;
    try {
      FaultInjection.trigger("service-startup-component-unavailable",
          () -> new IOException("injected"));
      command = clientFactory.buildCommand(configFile, monitoringServer.getBoundPort());
    } catch (IOException e) {
      // Any IOException while building the command is reported as the service component being
      // unavailable, without the original exception.
      throw new BaseException(new ServiceStartupComponentUnavailableMessage(
          "test", ServiceStartupComponentUnavailableMessage.Component.SERVICE, null));
    }

    try {
      if (javaVersion == null) {
        javaVersion = detectJavaVersion(clientFactory);
      }
      // The service VM needs the security manager explicitly allowed on Java 18 to 21.
      if (javaVersion >= 18
          && javaVersion <= 21) {
        command.add(1, "-Djava.security.manager=allow");
      }
    } catch (IOException | InterruptedException e) {
      // A failed probe is only logged at debug level, so the service is still started, just
      // without the flag.
      logger.debug("Failed to check JVM version", e);
    }

    logger.info(logMarker, "Starting {} server process...", name);
    if (logger.isInfoEnabled(logMarker)) {
      logger.info(logMarker, "Server command-line: {}", String.join(" ", command));
    }
    ProcessBuilder processBuilder =
        Os.ofSystem().rawProcessBuilder(command).redirectErrorStream(true);
    // Clearing the inherited environment runs before the overrides are applied, so user overrides
    // survive even when nothing is propagated.
    if (!clientFactory.isEnvironmentPropagated()) {
      logger.info(logMarker, "Current environment variables are not being propagated to the service VM");
      processBuilder.environment().clear();
    }
    Map<String, String> environmentVariables = clientFactory.getEnvironmentOverrides();
    if (!environmentVariables.isEmpty()) {
      if (logger.isInfoEnabled(logMarker)) {
        logger.info(
                logMarker,
                "User-specified environment variables: {}",
                environmentVariables);
      }
      processBuilder.environment().putAll(environmentVariables);
    }

    // If no temp file can be created, output goes to the platform null device, and
    // logProcessOutput then has nothing to read because outputFile stays null.
    try {
      outputFile = Files.createTempFile("remote-service-", ".log");
      processBuilder.redirectOutput(outputFile.toFile());
    } catch (IOException e) {
      processBuilder.redirectOutput(
              ProcessBuilder.Redirect.to(
                      new File(System.getProperty("os.name").startsWith("Windows") ? "NUL" : "/dev/null")));
    }
    processBuilder.directory(clientFactory.getWorkingDirectory().toFile());

    try {
      serviceProcess = processBuilder.start();
      FaultInjection.trigger("service-startup-process-io", () -> new IOException("injected, process startup"));
    } catch (IOException e) {
      logProcessOutput();
      throw new BaseException(new ServiceStartupIOMessage(name, e));
    }

    // Polling runs in whole one-second steps, so the step count is the timeout in milliseconds
    // divided by 1000, rounded down: the default 5 s gives 5 steps and 2500 ms gives 2.
    Duration startupTimeout =
            clientFactory.getStartupTimeout().orElse(defaultStartupTimeout);
    Duration startupTimeStep = Duration.ofSeconds(1);
    long maxSteps = startupTimeout.toMillis() / startupTimeStep.toMillis();
    boolean isProcessOkay = false;

    try {
      FaultInjection.trigger("service-startup-interrupt-port-retrieval", () -> new InterruptedException());
      logger.info(
              logMarker,
              "Server started. Waiting up to {} seconds for a connection to be established...",
              startupTimeout.getSeconds());
      // The wait ends early either when the service has reported a nonzero port to the monitoring
      // server or when the process has died.
      isProcessOkay =
              Polling.waitUntil(
                      () -> monitoringServer.getPort() != 0 || !serviceProcess.isAlive(),
                      startupTimeStep.toMillis(),
                      maxSteps);
    } catch (InterruptedException e) {
      failAndCleanUp();
      throw new BaseException(new ServiceStartupInterruptedMessage(name));
    }

    // A dead process is not treated as a missing port here; it falls through to the exit-code
    // check below.
    if (!isProcessOkay && serviceProcess.isAlive()) {
      failAndCleanUp();
      throw new BaseException(
              new ServiceConnectionNoPortSentMessage(
                      name, clientFactory.getStartupTimeout().orElse(defaultStartupTimeout)));
    }

    FaultInjection.trigger("service-startup-timed-out-port-retrieval");

    // Kills the process and waits for it to end; the forced-kill trigger uses it to reach the
    // exited-process branch.
    Runnable serviceProcessCleanUp = () -> {
      serviceProcess.destroyForcibly();
      try {
        serviceProcess.waitFor();
      } catch (InterruptedException e) {
        // Ignore
      }
    };

    FaultInjection.trigger("service-startup-kill-service-process", serviceProcessCleanUp);

    try {
      FaultInjection.trigger("service-process-exited-unsuccessfully", () -> new IOException("injected"));
      // The exit code is read before failAndCleanUp, because shutdown discards the process
      // reference.
      if (!serviceProcess.isAlive()) {
        int exitCode = serviceProcess.exitValue();
        failAndCleanUp();
        // Exit code 224 is reported as a non-64-bit JVM; every other exit code is reported as an
        // unsuccessful exit.
        if (exitCode == 224) {
          throw new BaseException(new JvmNot64BitMessage());
        }
        throw new BaseException(new ServiceProcessExitedUnsuccessfullyMessage(name, exitCode));
      }
    } catch (IOException e) {
      throw new BaseException(new ServiceProcessExitedUnsuccessfullyMessage("test", 1));
    }

    // Reaching this point means the process is alive and the wait succeeded, so the port should
    // already be set.
    if (monitoringServer.getPort() <= 0) {
      failAndCleanUp();
      throw new AssertionError("Remote service port should be positive.");
    }

    if (logger.isInfoEnabled(logMarker)) {
      logger.info(logMarker, "Expect {} service to be listening on port {}.", name, monitoringServer.getPort());
    }

    try {
      FaultInjection.trigger("service-connect-ssl-exception", () -> new SSLException("injected"));
      FaultInjection.trigger("service-connect-cert-exception", () -> new CertificateException("injected"));
      FaultInjection.trigger("service-connect-io-exception", () -> new IOException("injected"));
      // The client connects to the port the service reported through the monitoring server; each
      // exception type maps to its own message after cleanup.
      clientHolder = clientFactory.createClient(new PortHolder(monitoringServer != null ? monitoringServer.getPort() : -1));
    } catch (SSLException e) {
      failAndCleanUp();
      throw new BaseException(new ServiceConnectionSSLMessage(name, e));
    } catch (CertificateException e) {
      failAndCleanUp();
      throw new BaseException(new ServiceConnectionCertificateMessage(name, e));
    } catch (IOException e) {
      failAndCleanUp();
      throw new BaseException(new ServiceConnectionIOMessage(name, e));
    }

    ServiceClient client = clientHolder.getClient();
    try {
      FaultInjection.trigger(
          "service-client-connection-interrupted", () -> Thread.currentThread().interrupt());
      // Readiness polling reuses the same step size and step count as the port wait, so the total
      // worst-case wait is about twice the startup timeout.
      isProcessOkay = Polling.waitUntil(client::isReady, startupTimeStep.toMillis(), maxSteps);
    } catch (InterruptedException e) {
      failAndCleanUp();
      throw new BaseException(new ServiceStartupInterruptedMessage(name));
    }

    if (!isProcessOkay) {
      failAndCleanUp();
      // The reported duration is the step times the step count, for example 1 s times 5 steps is 5
      // s, and not the configured timeout.
      throw new BaseException(
              new ServiceConnectionUnresponsiveMessage(
                      name, startupTimeStep.multipliedBy(maxSteps)));
    }

    FaultInjection.trigger("service-client-connection-timed-out");
    logger.info(logMarker, "Started {} service and client retrieved.", name);
    // The captured output is needed only for failure logging, so it is deleted once the launch
    // succeeds.
    deleteOutputFile();
    started = true;
    return (Client) client;
  }

  @VisibleForTesting
  private static int detectJavaVersion(ServiceClientFactory<?> clientFactory) throws IOException, InterruptedException {
    Process process = null;
    try {
      List<String> command = clientFactory.getCommand();
      process = Os.ofSystem().rawProcessBuilder(command).redirectErrorStream(true).start();
      try (BufferedReader processOutput =
                   new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
        Integer version = 0;

        String line;
        while ((line = processOutput.readLine()) != null) {
          if (line.contains("java.vm.specification.version")) {
            version = JavaVersion.parseString(line.substring(line.indexOf('=') + 1).trim())
                .getDeFactoMajorVersion();
            break;
          }
        }
        if (version != 0) {
          return version;
        }
        throw new IOException("No such property as java.vm.specification.version");
      }
    } finally {
      if (process != null) {
        int exitCode = process.waitFor();
        if (exitCode != 0) {
          throw new IOException("Service process exited unsuccessfully. Exit Code: " + exitCode);
        }
        process.destroy();
      }
    }
  }

  // Safe to call repeatedly because each resource is nulled after release. The order is:
  // disconnect and release the client, kill the process and wait for it to end, delete the output
  // file, then stop the monitoring server.
  public final void shutdown() {
    if (clientHolder != null) {
      clientHolder.getClient().disconnect();
      clientHolder.release();
      clientHolder = null;
    }
    if (serviceProcess != null) {
      try {
        serviceProcess.destroyForcibly().waitFor();
      } catch (InterruptedException e) {
        // Ignore
      }
      serviceProcess = null;
    }
    deleteOutputFile();
    if (monitoringServer != null) {
      monitoringServer.stop();
      monitoringServer = null;
    }
  }

  private void deleteOutputFile() {
    if (outputFile != null) {
      // The delete result is ignored; the field is cleared either way, so a failed delete is never
      // retried.
      outputFile.toFile().delete();
      outputFile = null;
    }
  }

  // Output is logged before shutdown because shutdown deletes the file that holds it.
  private void failAndCleanUp() {

    logProcessOutput();
    shutdown();
  }
}
