/*
 * Builds an analysis engine from an analysis configuration, using the configuration and report
 * name and, when a project name is set, a dummy scenario. The build method picks exactly one
 * engine kind in a fixed priority order: a configured engine, then a dummy scenario, then a remote
 * AI service, then the default engine. Every path except the configured engine first installs the
 * user code security manager, unless Defender sandboxing is enabled. The toString method dumps the
 * scenario, module and the main configuration settings for diagnostics.
 */
package com.zalviren.cover.analysis;

import com.zalviren.combiner.settings.CombinerSettings;
import com.zalviren.cover.analysis.driver.ConfiguredEngineAnalysisEngine;
import com.zalviren.cover.analysis.driver.DefaultAnalysisEngine;
import com.zalviren.cover.analysis.driver.DummyAnalysisEngine;
import com.zalviren.cover.analysis.driver.DummyAnalysisEngine.Scenario;
import com.zalviren.cover.analysis.driver.RemoteAiAnalysisEngine;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.configuration.RemoteAiClientConfig;
import com.zalviren.cover.commons.configuration.RemoteAiConfig;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.logging.Logger2;
import com.zalviren.cover.sandbox.execution.UserCodeSecurityManager;
import com.zalviren.cover.service.analyzer.AnalysisConfig;
import com.zalviren.cover.service.analyzer.Analyzer2;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/** Builder to create analysis drivers. */
public class AnalysisEngineBuilder {
  static {
    LoggerFactory.getLogger(AnalysisEngineBuilder.class);
  }

  private final Configuration configuration;
  /**
   * Holds the report name of the analysis configuration; it is passed on to the configured and
   * default engines.
   */
  private final String module;
  /**
   * When present, this wins over every other engine kind in build and skips the security manager
   * step.
   */
  private Optional<Analyzer2> engineConfig = Optional.empty();
  @Nullable private String scenarioName;
  @Nullable private Supplier<ClassLoader> classLoaderSupplier;
  @Nullable private CombinerSettings combinerSettings;
  @Nullable private Logger2 logContext;
  @Nullable private Path outputPath;

  @Override
  public String toString() {
    // Writes one labelled line per setting, then the configuration's own toString; an unset
    // scenario prints as "null".
    final StringBuilder sb = new StringBuilder();
    final String newline = System.lineSeparator();
    sb.append("Dummy analysis engine: ").append(scenarioName).append(newline);
    sb.append("Module: ").append(module).append(newline);
    sb.append("Iterations: ").append(configuration.getFuzzingIterations()).append(newline);
    sb.append("StopOnFirstSuccess: ")
        .append(configuration.isEnabled(Feature.STOP_ON_FIRST_SUCCESS))
        .append(newline);
    sb.append("MockingPrefixes: ").append(configuration.getMockPrefixes()).append(newline);
    sb.append("MockStaticClassNames: ").append(configuration.getMockStaticClasses()).append(newline);
    sb.append("MockInputObjects: ").append(configuration.isEnabled(Feature.MOCKING)).append(newline);
    sb.append("SpringIntegrationTests: ")
        .append(configuration.isEnabled(Feature.SPRING_INTEGRATION_TESTS))
        .append(newline);
    sb.append("PerMethodSoftTimeout: ")
        .append(configuration.getPerMethodTimeouts().getSoftTimeout())
        .append(newline);
    sb.append("PerMethodHardTimeout: ")
        .append(configuration.getPerMethodTimeouts().getHardTimeout())
        .append(newline);
    sb.append("SpringStartupTimeout: ")
        .append(configuration.getPerMethodTimeouts().getSpringStartupTimeout())
        .append(newline);
    sb.append("ActiveSpringProfiles: ").append(configuration.getActiveProfiles()).append(newline);
    sb.append("ConfigurationClasses: ")
        .append(configuration.getSpringConfigurationClasses())
        .append(newline);
    sb.append("Sandboxing: ").append(configuration.isEnabled(Feature.SANDBOXING)).append(newline);
    sb.append("DescriptiveTestNames: ")
        .append(configuration.isEnabled(Feature.DESCRIPTIVE_TEST_NAMES))
        .append(newline);
    sb.append(configuration.toString());
    return sb.toString();
  }

  private AnalysisEngineBuilder(final Configuration configuration, final String module) {
    this.configuration = configuration;
    this.module = module;
  }

  AnalysisEngineBuilder(final AnalysisConfig analysisConfig) {
    this(analysisConfig.configuration, analysisConfig.reportName);
    // A null project name leaves scenarioName null, so build will not pick the dummy engine.
    if (analysisConfig.projectName != null) {
      // Passing the name through Scenario.valueOf makes an unknown name throw
      // IllegalArgumentException here, at construction time, instead of later in build.
      scenarioName = Scenario.valueOf(analysisConfig.projectName).toString();
    }
  }

  /** Creates an analysis driver with the provided configuration. */
  public final AnalysisEngine build() {
    if (engineConfig.isPresent()) {
      // The seventh constructor argument is always passed as null on this path.
      return new ConfiguredEngineAnalysisEngine(
          configuration,
          module,
          scenarioName,
          engineConfig.get(),
          classLoaderSupplier,
          logContext,
          null,
          outputPath);
    }

    // Install the user code security manager unless Defender sandboxing is enabled.
    if (!configuration.isEnabled(Feature.DEFENDER_SANDBOXING)
        && System.getSecurityManager() != UserCodeSecurityManager.INSTANCE) {
      // The check is by reference, so an already installed instance is not set again; the dummy,
      // remote AI and default engines below all run after this step.
      System.setSecurityManager(UserCodeSecurityManager.INSTANCE);
    }
    if (scenarioName != null) {
      // The dummy engine takes priority over the remote AI and default engines.
      return new DummyAnalysisEngine(Scenario.valueOf(scenarioName), configuration);
    }
    // getRemoteAi and getComplete both give Optionals, so the map yields a nested Optional. The
    // filter and get steps flatten it, giving empty when either layer is empty.
    final Optional<RemoteAiClientConfig> serviceConfig =
        configuration
            .getRemoteAi()
            .map(RemoteAiConfig::getComplete)
            .filter(Optional::isPresent)
            .map(Optional::get);
    if (serviceConfig.isPresent()) {
      return new RemoteAiAnalysisEngine(configuration, serviceConfig.get());
    }
    // This is the fallback when there is no engine config, no scenario and no complete remote AI
    // client config.
    return new DefaultAnalysisEngine(configuration, module);
  }
}
