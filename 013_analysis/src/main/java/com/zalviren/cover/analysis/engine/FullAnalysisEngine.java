package com.zalviren.cover.analysis.engine;

import com.zalviren.combiner.settings.CombinerSettings;
import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.analysis.AnalysisResult;
import com.zalviren.cover.analysis.AnalysisResultSpliterator;
import com.zalviren.cover.analysis.MethodsUnderTest;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.logging.LogFiles;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.sandbox.execution.ExecutionContext;
import com.zalviren.cover.service.analyzer.AnalyzerApi;
import com.zalviren.cover.service.analyzer.AnalyzerConfig;

import java.nio.file.Path;
import java.util.Map;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * The analysis engine of a session whose analysis runs in the analyzer (in a service process or
 * in this process): it configures the analyzer with the session's settings and opens an analysis
 * request in the analyzer for the methods under test. The analyzer hands its results on as the
 * tests it wrote, which the session takes through {@link
 * AnalysisResultSpliterator#createSpliterator}; that join comes into the build with the session.
 */
public final class FullAnalysisEngine implements AnalysisEngine {
  private final Configuration configuration;
  private final AnalyzerApi analyzer;

  public FullAnalysisEngine(final Configuration configuration,
                            final String module,
                            @Nullable final String engineType,
                            final AnalyzerApi analyzer,
                            @Nullable final Supplier<ClassLoader> classLoaderSupplier,
                            @Nullable final LogFiles logger,
                            @Nullable final CombinerSettings combiner,
                            @Nullable final Path outputPath) {
    this.configuration = configuration;
    this.analyzer = analyzer;
    final AnalyzerConfig config = new AnalyzerConfig(configuration);
    config.module = module;
    config.dummy = engineType;
    config.logLevel = LoggerFactory.getLoglevel().name();
    if (logger != null) {
      config.logFiles = new com.zalviren.cover.service.analyzer.grpc.LogFiles(
          logger.getUserLog().toString(), logger.getSupportLog().toString());
    }
    config.testSourcePath = outputPath;
    analyzer.configureAnalysisDriver(config);
  }

  @Override
  public AnalysisResultSpliterator analyze(final MethodsUnderTest methodsUnderTest) {
    return new Request(analyzer.newAnalysisRequest(methodsUnderTest.methods));
  }

  @Override
  public Configuration getConfiguration() {
    return configuration;
  }

  @Override
  public void close() {}

  /** An analysis request open in the analyzer. */
  private final class Request extends AnalysisResultSpliterator {
    private final int requestId;

    Request(final int requestId) {
      this.requestId = requestId;
    }

    @Override
    public boolean tryAdvance(final Consumer<? super AnalysisResult> action) {
      throw new UnsupportedOperationException("The analyzer hands on written tests, not test cases");
    }

    @Override
    public Spliterator createSpliterator(final Map disabledSanitizersMap,
                                         @Nullable final Path testDestinationRoot,
                                         final ExecutionContext context) {
      throw new UnsupportedOperationException("The session's reading of the analyzer's results is not in this build");
    }

    @Override
    public void close() {
      analyzer.closeAnalysisRequest(requestId);
    }
  }
}
