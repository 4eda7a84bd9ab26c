/*
 * Starts the remote assertion service as a separate JVM process and returns a live client to it.
 * On each attempt it installs a logback config and starts a monitoring server whose port is passed
 * to the process. It then polls that server until the service reports its RPC port and builds a
 * client through the ServiceInfo's client retriever. The process, monitoring server and client
 * retriever are shared instance state; shutdown releases them, and a new start begins with
 * shutdown too. The static makeSingleServiceCall helpers wrap creation, the client call and
 * cleanup in try-with-resources.
 */
package com.zalviren.assertion.service.framework;

import com.zalviren.assertion.service.framework.exceptions.ServiceStartupException;
import com.zalviren.assertion.service.monitoring.RemoteServiceMonitoringServer;
import com.zalviren.assertion.service.remote.RemoteAssertionLocalClient;
import com.zalviren.cover.health.Pinger;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.utils.DefaultConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

public class RemoteServiceRetriever implements ServiceRetriever {
    private static final Logger logger = LoggerFactory.getLogger(RemoteServiceRetriever.class);

    /**
     * Set only after a service has reported its port; cleared by shutdown.
     */
    private ClientRetriever clientRetriever;
    private final ServiceInfo serviceInfo;

    @Override
    public ClientRetriever getClientRetriever() {
        return this.clientRetriever;
    }

    @Override
    public ServiceInfo getServiceInfo() {
        return this.serviceInfo;
    }

    @Override
    public ConnectionInfo getConnectionInfo() {
        // Reports -1 when no monitoring server exists. Otherwise it reports the server's current
        // remote port, which stays 0 until the service reports one.
        return new DefaultConnectionInfo(this.server != null
                ? this.server.getRemoteServerPort() : -1);
    }

    private Duration connectionTimeoutDuration = Duration.ofSeconds(5);

    private Process serviceProcess;

    private RemoteServiceMonitoringServer server;

    public RemoteServiceRetriever(ServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
        // A startup timeout from ServiceInfo replaces the five-second default; the with-method
        // below can change it again before getClient.
        if (serviceInfo.getStartupTimeout() != null) {
            this.connectionTimeoutDuration = serviceInfo.getStartupTimeout();
        }
    }

    /**
     * Creates a local client that doesn't go through the RPC boundary.
     *
     * @return a RemoteAssertionLocalClient.
     */
    public static AssertionService getLocalClient() {
        return new RemoteAssertionLocalClient();
    }

    /**
     * This is the number of times the retriever will try to start a service and create a client.
     * Defaults to 3.
     */
    private int serviceConnectionRetries = 3;

    public int getServiceConnectionRetries() {
        return this.serviceConnectionRetries;
    }

    /**
     * Sets the maximum number of attempts to start and retrieve a client. Defaults to 3.
     *
     * @param retries Number of attempts to retrieve a client.
     * @return this instance of RemoteServiceRetriever.
     */
    public RemoteServiceRetriever withServiceConnectionRetries(int retries) {
        this.serviceConnectionRetries = retries;
        return this;
    }

    public Duration getConnectionTimeoutDuration() {
        return this.connectionTimeoutDuration;
    }

    public RemoteServiceRetriever withConnectionTimeoutDuration(Duration duration) {
        this.connectionTimeoutDuration = duration;
        return this;
    }

    @SneakyThrows
    public static <Client extends Pinger> void makeSingleServiceCall(
            ServiceInfo serviceInfo,
            Consumer<Client> clientConsumer,
            Consumer<RemoteServiceRetriever> setupConsumer
    ) {
        // Try-with-resources closes the retriever when the consumers return or throw.
        // @SneakyThrows lets a checked exception from close escape without being declared.
        try (
                RemoteServiceRetriever serviceRetriever = RemoteServiceRetriever
                        .createServiceRetriever(serviceInfo)
        ) {
            // Setup runs before any service is started, so settings such as retries or the timeout
            // apply to the getClient call below.
            setupConsumer.accept(serviceRetriever);
            // getClient can return null once retries are used up, so the consumer may receive
            // null.
            clientConsumer.accept(serviceRetriever.getClient());
        }
    }

    @SneakyThrows
    public static <Client extends Pinger> void makeSingleServiceCall(
            ServiceInfo serviceInfo,
            Consumer<Client> clientConsumer
    ) {
        try (
                ServiceRetriever serviceRetriever = RemoteServiceRetriever.createServiceRetriever(serviceInfo)
        ) {
            clientConsumer.accept(serviceRetriever.getClient());
        }
    }

    @SneakyThrows
    public static <Result, Client extends Pinger> Result makeSingleServiceCall(ServiceInfo serviceInfo, Function<Client, Result> clientFunction) {
        try (
            ServiceRetriever serviceRetriever = RemoteServiceRetriever.createServiceRetriever(serviceInfo)
        ) {
            return clientFunction.apply(serviceRetriever.getClient());
        }
    }

    public static RemoteServiceRetriever createServiceRetriever(ServiceInfo serviceInfo) {
        return new RemoteServiceRetriever(serviceInfo);
    }

    /**
     * Copies a logback resource from the classpath to the working directory's diffblue/config
     * folder and returns the copy's absolute path. For example, "/logback-remote-service.xml"
     * becomes <workdir>/diffblue/config/logback-remote-service.xml. The marker is then replaced
     * with ${java.io.tmpdir} for logback to resolve in the service process. If the copy fails it
     * returns "". If the read or rewrite fails it still returns the copied file's path.
     */
    private static String installLogbackConfig(String logbackConfig) {
        URL configResource = RemoteServiceRetriever.class.getResource(logbackConfig);
        Path installLocation = Paths.get(
            DefaultConfiguration.getDefaultWorkingDirectory().toString(),
            "diffblue",
            "config",
            Paths.get(logbackConfig).getFileName().toString());
        try {
            // Deletes any earlier copy first so that the marker replacement is always applied to
            // fresh resource contents.
            Files.deleteIfExists(installLocation);
            FileUtils.copyURLToFile(configResource, installLocation.toFile());
        } catch (IOException e) {
            logger.warn(new StringBuilder()
                .append("Failed to copy file ")
                .append(configResource)
                .append(
                " to temporary location: {}, possible loss of logging from the server).")
                .append(e.getMessage()).toString());
            return "";
        }
        String fileContents;
        try {
            fileContents = new String(Files.readAllBytes(installLocation));
        } catch (IOException e) {
            // use absolute path as a fallback
            return installLocation.toAbsolutePath().toString();
        }
        fileContents = fileContents.replace("{diffblue.tmpdir.marker}", "${java.io.tmpdir}");
        try {
            Files.write(installLocation, fileContents.getBytes());
        } catch (IOException e) {
            // use absolute path as a fallback
            return installLocation.toAbsolutePath().toString();
        }
        return installLocation.toAbsolutePath().toString();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Pinger> T getClient() {
        T client;
        // Makes up to serviceConnectionRetries attempts. A ServiceStartupException triggers
        // shutdown and the next attempt. A null client also moves on, since
        // startServiceAndGetClient has already shut down. With 0 retries the loop is skipped and
        // the method returns null.
        for (int i = 0; i < this.serviceConnectionRetries; i++) {
            new StringBuilder()
                    .append("Attempting to get client, try ")
                    .append(i + 1)
                    .append(".");
            try {
                // The cast is unchecked because of erasure, so a client type that differs from
                // what the caller expects only fails where the caller uses it.
                client = (T)startServiceAndGetClient();
            } catch (ServiceStartupException e) {
                logger.warn("Service startup attempt failed.", e);
                shutdown();
                continue;
            }
            if (client != null) {
                return client;
            }
            // otherwise we try again until we run out of retries
        }
        // retries exhausted, clean up and return null
        shutdown();
        logger.warn("Breached retry attempt limit.");
        return null;
    }

    /**
     * The null device, chosen by OS name, so the child process's output is dropped without filling
     * its pipe.
     */
    private static ProcessBuilder.Redirect discard = ProcessBuilder.Redirect.to(new File(System.getProperty("os.name").startsWith("Windows") ? "NUL" : "/dev/null"));

    private Pinger startServiceAndGetClient() {
        // A client that is still alive is reused, so repeated getClient calls do not start a
        // second process.
        if (this.clientRetriever != null) {
            Pinger client = this.clientRetriever.getClient();
            if (client != null) {
                if (client.isAlive()) {
                    return client;
                }
            }
        }
        // Release any earlier process, client retriever and monitoring server before starting anew.
        shutdown();
        Process process;
        // A debug-attach service also gets a 300-second wait below.
        if (this.serviceInfo.startServiceAndWaitForAttach()) {
            Integer.valueOf(this.serviceInfo.getRemoteDebugPort());
        }
        new StringBuilder()
                .append("Starting ")
                .append(this.serviceInfo.getServiceName())
                .append(" service.");
        String logbackConfigResource = this.serviceInfo.isLocalLogging()
                ? "/logback-to-local-file.xml"
                : "/logback-remote-service.xml";
        String logbackConfigFile = installLogbackConfig(logbackConfigResource);
        List<String> command = this.serviceInfo.getServiceProcessArguments(logbackConfigFile);
        // The monitoring server is created before the process so that its port can go on the
        // command line; the service sends its own RPC port back to this server.
        server = new RemoteServiceMonitoringServer();
        command.add("--monitoring-service-port");
        command.add(Integer.toString(server.getPort()));
        new StringBuilder()
                .append("Starting server JVM with these command-line options: ")
                .append(String.join(" ", command));
        ProcessBuilder builder = new ProcessBuilder().command(command);
        // Stderr is merged into stdout and both are discarded, so the service's logging depends on
        // the installed logback config.
        builder.redirectErrorStream(true);
        builder.redirectOutput(discard);
        try {
            process = builder.start();
            this.serviceProcess = process;
            new StringBuilder()
                    .append(this.serviceInfo.getServiceName())
                    .append(" started.");
        } catch (IOException e) {
            throw new ServiceStartupException("Error attempting to start service process.", e);
        }

        // Start the clock on the timeout. Since we poll every 250ms, the number of polls is four times
        // the timeout in seconds, which must not overflow.
        long timeoutSeconds = this.connectionTimeoutDuration.getSeconds();
        if (this.serviceInfo.startServiceAndWaitForAttach()) {
            // Waiting for a debugger to attach can take a long time, so this fixed 300 seconds
            // replaces the configured timeout.
            timeoutSeconds = 300;
        }
        if (timeoutSeconds > Long.MAX_VALUE / 4) {
            String error = timeoutSeconds
                + " is too large a connection timeout. Please choose a smaller number.";
            throw new ServiceStartupException(error);
        }
        // Poll the monitoring server until it has received the remote service port.
        for (long elapsedTimeMilliseconds = timeoutSeconds * 4;
             elapsedTimeMilliseconds > 0;
             elapsedTimeMilliseconds--) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException ignored) {
                // Keep the interrupt status and stop waiting.
                Thread.currentThread().interrupt();
                break;
            }
            if (this.server.getRemoteServerPort() != 0) {
                new StringBuilder()
                        .append("Remote port [")
                        .append(this.server.getRemoteServerPort())
                        .append("] received.");
                break;
            }
        }

        Pinger retrievedClient;
        // Requires a positive port, so both 0 (nothing reported) and a timeout fall through to
        // cleanup.
        if (this.server.getRemoteServerPort() > 0) {
            // Connection info is built from the monitoring server's reported port, so the client
            // retriever targets the newly started service.
            this.clientRetriever = this.serviceInfo.getClientRetriever(getConnectionInfo());
            retrievedClient = this.clientRetriever.getClient();
            if (retrievedClient.isAlive()) {
                logger.info("AssertionService started and retrieved.");
                return retrievedClient;
            }
        }
        // No live client was retrieved. Clean up and return null so the caller retries.
        shutdown();
        return null;
    }

    /**
     * Releases the process first (forcibly killed and awaited), then the client retriever, then
     * the monitoring server. Each field is nulled so repeated calls do nothing and a later start
     * begins from a clean state.
     */
    @Override
    public void shutdown() {
        if (this.serviceProcess != null) {
            try {
                this.serviceProcess.destroyForcibly().waitFor(); // Kill 'em with fire.
            } catch (InterruptedException e) {
                logger.warn("Unable to destroy process.");
                // The interrupt flag is restored and the process reference is still cleared, so
                // the remaining resources are released anyway.
                Thread.currentThread().interrupt();
            }
            this.serviceProcess = null;
        }
        if (this.clientRetriever != null) {
            this.clientRetriever.shutdown();
            this.clientRetriever = null;
        }
        if (this.server != null) {
            server.stop();
            server = null;
        }
    }
}
