package com.zalviren.cover.generation.text;

import com.zalviren.cover.commons.system.JavaLocator;
import com.zalviren.cover.generation.SessionContext;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.service.RemoteServiceLauncher;
import com.zalviren.cover.service.analyzer.AnalyzerApi;
import com.zalviren.cover.service.analyzer.AnalyzerService;

import java.nio.file.Path;
import java.time.Duration;

import org.slf4j.Logger;

/**
 * Holds at most one running analyzer service and hands out the same handle until the restart
 * frequency is reached.
 */
public class AnalyzerServiceHolder {

    private static final Logger logger = LoggerFactory.getLogger(AnalyzerServiceHolder.class);

    /**
     * A fixed 300 second service timeout, separate from the idle timeout given to acquire.
     */
    private static final Duration serviceTimeout = Duration.ofSeconds(300);

    private final Path cachePath;

    private final Path outputPath;

    private final Path logPath;

    private final Path tempPath;

    private final SessionContext config;

    private RemoteServiceLauncher<AnalyzerApi> service = null;
    // Number of uses after which the service is restarted
    private final int restartFrequency;
    // The number of times the current service has been handed out
    private int reuseCount;

    public AnalyzerServiceHolder(
            Path cachePath,
            Path outputPath,
            Path logPath,
            Path tempPath,
            SessionContext config) {
        this(
                cachePath,
                outputPath,
                logPath,
                tempPath,
                config,
                config.getConfiguration().getanalyzerServiceRestartFrequency());
    }

    private AnalyzerServiceHolder(
            Path cachePath,
            Path outputPath,
            Path logPath,
            Path tempPath,
            SessionContext config,
            int reuseAmount) {
        // A reuse amount below 1 would make every acquire restart the service, so it is rejected.
        if (reuseAmount <= 0)
            throw new IllegalArgumentException(
                    "Number of reuse allowed should be at least " + 1);

        this.cachePath = cachePath;
        this.outputPath = outputPath;
        this.logPath = logPath;
        this.tempPath = tempPath;
        this.config = config;
        this.restartFrequency = reuseAmount;
    }

    /**
     * Creates a new analyzer service or returns a currently running one.
     *
     * @param idleTimeout the value of the analyzer's idle timeout
     * @return the service to be acquired
     */
    public final RemoteServiceLauncher<AnalyzerApi> acquire(final Duration idleTimeout) {
        // With a restart frequency of 3, the first acquire starts the service (count 1), and the
        // next two reuse it (counts 2 and 3). The fourth acquire closes it and starts a new one.
        if (reuseCount >= restartFrequency) {
            releaseService();
        }

        if (service == null) {
            return startService(idleTimeout);
        } else {
            ++reuseCount;
            return service;
        }
    }

    /**
     * Releases the previously acquired resource if there is one. If no service acquired
     * or held does nothing.
     *
     * @return true if a service is released, false otherwise.
     */
    public final boolean releaseService() {
        // Resets the count so the next service starts its reuse budget from scratch.
        if (service != null) {
            service.shutdown();
            service = null;
            reuseCount = 0;
            return true;
        }

        return false;
    }

    /**
     * Releases any resource currently held, if any, and creates a new analyzer service.
     *
     * @param idleTimeout the value of the analyzer's idle timeout
     * @return the new service
     */
    public final RemoteServiceLauncher<AnalyzerApi> startService(Duration idleTimeout) {
        // Always replaces a running service, even one still within its reuse budget.
        releaseService();

        // The service runs on the Java of this process; its working directory is this process's.
        AnalyzerService factory =
                new AnalyzerService(
                        JavaLocator.findJava(JavaLocator.javaHomeFromSystem().get()).get());
        factory.setIdleTimeout(idleTimeout)
                .setServiceTimeout(serviceTimeout);
        // System properties and environment are set only when present; otherwise the service's own
        // defaults apply. The service takes no cache, log, output or temp directory of its own.
        if (this.config.getSystemPropertyArgs() != null) {
            factory.setSystemProperties(this.config.getSystemPropertyArgs());
        }
        if (this.config.getEnvironmentVariables() != null) {
            factory.setEnvironment(this.config.getEnvironmentVariables());
        }
        factory.setIncludeSystemEnvironment(this.config.isSystemEnvironmentIncluded());

        service = RemoteServiceLauncher.create(factory);
        // The launch itself counts as the first hand-out.
        reuseCount = 1; // service has been started for the first time to be used.
        return service;
    }
}
