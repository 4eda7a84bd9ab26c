package com.zalviren.cover.analysis;

import com.zalviren.cover.analysis.driver.DummyAnalysisEngine;
import com.zalviren.cover.analysis.engine.FullAnalysisEngine;
import com.zalviren.cover.analysis.engine.ModuleAnalysisEngine;
import com.zalviren.cover.analysis.engine.RemoteAiAnalysisEngine;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.logging.LogFiles;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.remote_ai.client.AiUsageMode;
import com.zalviren.cover.sandbox.execution.UserCodeSecurityManager;
import com.zalviren.cover.service.analyzer.AnalyzerApi;
import com.zalviren.cover.service.analyzer.AnalyzerConfig;
import com.zalviren.cover.utils.DiffblueEnvironmentVariable;
import com.zalviren.combiner.settings.CombinerSettings;

import java.net.URI;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Builder for an AnalysisEngine.
 */
public class AnalysisEngineBuilder {
    static {
        // Runs LoggerFactory.create once, when the class is initialised; the returned value is not
        // kept.
        LoggerFactory.getLogger(AnalysisEngineBuilder.class);
    }

    private final Configuration configuration;
    /**
     * Whether an analyzer is present decides the engine kind in build(); empty means withAnalyzer
     * was never called.
     */
    private Optional<AnalyzerApi> analyzer = Optional.empty();
    @Nullable private Supplier<ClassLoader> classLoaderSupplier;
    @Nullable private LogFiles logFiles;
    private final String module;
    @Nullable private CombinerSettings combinerSettings;
    @Nullable private Path outputPath;
    /**
     * Overrides what type of AnalysisEngine will get used, i.e. a
     * DummyAnalysisEngine of that scenario will get created.
     */
    @Nullable private String engineType;

    /**
     * The engine type prints as "null" when no override was set. The configuration's own toString
     * is appended after the listed settings.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String newLine = System.lineSeparator();
        sb.append("Dummy analysis engine: ").append(engineType).append(newLine);
        sb.append("Module: ").append(module).append(newLine);
        sb.append("Iterations: ").append(configuration.getFuzzingIterations()).append(newLine);
        sb.append("StopOnFirstSuccess: ")
                .append(configuration.isEnabled(Feature.STOP_ON_FIRST_SUCCESS))
                .append(newLine);
        sb.append("MockingPrefixes: ").append(configuration.getMockPrefixes()).append(newLine);
        sb.append("MockStaticClassNames: ")
                .append(configuration.getMockStaticClasses())
                .append(newLine);
        sb.append("MockInputObjects: ")
                .append(configuration.isEnabled(Feature.MOCKING))
                .append(newLine);
        sb.append("SpringIntegrationTests: ")
                .append(configuration.isEnabled(Feature.SPRING_INTEGRATION_TESTS))
                .append(newLine);
        sb.append("PerMethodSoftTimeout: ")
                .append(configuration.getPerMethodTimeouts().getSoftTimeout())
                .append(newLine);
        sb.append("PerMethodHardTimeout: ")
                .append(configuration.getPerMethodTimeouts().getHardTimeout())
                .append(newLine);
        sb.append("SpringStartupTimeout: ")
                .append(configuration.getPerMethodTimeouts().getSpringStartupTimeout())
                .append(newLine);
        sb.append("ActiveSpringProfiles: ").append(configuration.getActiveProfiles()).append(newLine);
        sb.append("ConfigurationClasses: ")
                .append(configuration.getSpringConfigurationClasses())
                .append(newLine);
        sb.append("Sandboxing: ")
                .append(configuration.isEnabled(Feature.SANDBOXING))
                .append(newLine);
        sb.append(configuration.toString());
        return sb.toString();
    }

    /**
     * @param configuration The configuration for the analysis
     * @param module The module to analyse
     */
    AnalysisEngineBuilder(final Configuration configuration, final String module) {
        this.configuration = configuration;
        this.module = module;
    }

    /**
     * The engine type must name a DummyAnalysisEngine.Scenario constant; an unknown name makes
     * valueOf throw IllegalArgumentException here, before any engine is built.
     */
    AnalysisEngineBuilder(final AnalyzerConfig config) {
        this(config.configuration, config.module);
        if (config.dummy != null) {
          engineType = DummyAnalysisEngine.Scenario.valueOf(config.dummy).toString();
        }
    }

    /**
     * Once an analyzer is given, build() returns a FullAnalysisEngine and skips every later
     * choice, including installing the security manager.
     */
    public final AnalysisEngineBuilder withAnalyzer(final AnalyzerApi analyzer,
                                                    final Supplier<ClassLoader> classLoaderSupplier) {
        this.analyzer = Optional.of(analyzer);
        this.classLoaderSupplier = classLoaderSupplier;
        return this;
    }

    /**
     * Returns void, so unlike the other with* methods it cannot be chained.
     */
    public final void withLogger(final LogFiles logFiles) {
        this.logFiles = logFiles;
    }

    /**
     * Build the engine using the builder object
     *
     * @return the built analysis engine
     */
    public final AnalysisEngine build() {
        // Order of choices: analyzer first, then the security manager is installed, then an
        // explicit engine type, then remote AI mode, and finally ModuleAnalysisEngine as the
        // fallback.
        if (analyzer.isPresent()) {
            // The combiner settings are null unless withCombiner was called. The log files and output
            // path may also be null.
            return new FullAnalysisEngine(configuration,
                                          module,
                                          engineType,
                                          analyzer.get(),
                                          classLoaderSupplier,
                                          logFiles,
                                          combinerSettings,
                                          outputPath);
        }
        // Every engine built below this point runs with UserCodeSecurityManager installed for the
        // whole process until it is closed. The identity check avoids installing it again when it
        // is already current.
        if (System.getSecurityManager() != UserCodeSecurityManager.INSTANCE) {
            System.setSecurityManager(UserCodeSecurityManager.INSTANCE);
        }
        if (engineType != null) {
            return new DummyAnalysisEngine(DummyAnalysisEngine.Scenario.valueOf(engineType),
                                           configuration);
        }
        // Remote AI settings are read from the environment at build time, not from the builder's
        // configuration. Only FULL_TESTS_ONLY selects the remote engine.
        final AiUsageMode remoteAiMode = AiUsageMode.parse(DiffblueEnvironmentVariable.DIFFBLUE_REMOTE_AI_MODE.getValue());
        if (remoteAiMode == AiUsageMode.FULL_TESTS_ONLY) {
            // If no URL is set, the URI is null and no exception is thrown; a malformed URL makes
            // URI.create throw IllegalArgumentException.
            final URI modelUri =
                    Optional.ofNullable(DiffblueEnvironmentVariable.DIFFBLUE_REMOTE_AI_URL.getValue()).map(URI::create).orElse(null);
            return new RemoteAiAnalysisEngine(
                    configuration,
                    DiffblueEnvironmentVariable.DIFFBLUE_REMOTE_AI_MODEL.getValue(),
                    modelUri, DiffblueEnvironmentVariable.DIFFBLUE_REMOTE_AI_DEPLOYMENT_NAME.getValue());
        }
        return new ModuleAnalysisEngine(configuration, module);
    }

    public final AnalysisEngineBuilder withCombiner(final CombinerSettings combinerSettings) {
        this.combinerSettings = combinerSettings;
        return this;
    }

    public final AnalysisEngineBuilder withOutputPath(final Path outputPath) {
        this.outputPath = outputPath;
        return this;
    }
}
