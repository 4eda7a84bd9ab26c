package com.zalviren.cover.analysis.engine;

import com.zalviren.analysis.Classpath;
import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.analysis.AnalysisResult;
import com.zalviren.cover.analysis.AnalysisResultSpliterator;
import com.zalviren.cover.analysis.AnalysisStatistics;
import com.zalviren.cover.analysis.MethodsUnderTest;
import com.zalviren.cover.classloading.ClassLoaderSource;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.remote_ai.client.AiModel;
import com.zalviren.cover.remote_ai.client.ConfiguredRemoteAiInvoker;
import com.zalviren.cover.remote_ai.client.RemoteAiClient;
import com.zalviren.cover.remote_ai.client.RemoteAiResponse;
import com.zalviren.cover.remote_ai.client.RemoteAiResultMapper;
import com.zalviren.cover.remote_ai.client.RemoteAiResults;
import com.zalviren.cover.remote_ai.client.SourceCodeIndex;
import com.zalviren.cover.sandbox.execution.UserCodeSecurityManager;
import com.zalviren.cover.utils.DefaultConfiguration;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TypeContext;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.types.resolution.MethodResolver;

import java.net.URI;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * The analysis engine that asks a remote AI model for whole tests, which {@code
 * AnalysisEngineBuilder} selects when the remote AI mode is {@code FULL_TESTS_ONLY}. For each
 * class of the methods under test it sends the prompts of {@link ConfiguredRemoteAiInvoker} to the
 * model's client, and maps the test methods of the reply to test cases of those methods.
 * Replies are cached under the project's {@code remote-ai-cache} directory.
 */
public final class RemoteAiAnalysisEngine implements AnalysisEngine {
  private static final Logger logger = LoggerFactory.getLogger(RemoteAiAnalysisEngine.class);

  private final Configuration configuration;
  private final AiModel model;
  private final RemoteAiClient client;
  private final Classpath classpath;
  private final SourceCodeIndex sourceCodeIndex;
  private final ClassLoaderSource classLoaderSource;
  private final TypeContext typeContext;

  /**
   * @param configuration the configuration for the analysis
   * @param model the name of the model; null or an unknown name selects the default model
   * @param modelUri the URL of the remote AI service
   * @param deploymentName the name of the model deployment (only required for Azure ML)
   */
  public RemoteAiAnalysisEngine(final Configuration configuration, @Nullable final String model,
                                @Nullable final URI modelUri, @Nullable final String deploymentName) {
    this.configuration = configuration;
    this.model = AiModel.parse(model);
    final Path cacheDirectory =
        DefaultConfiguration.getDiffblueDirectory(configuration.getWorkingDirectory())
            .resolve(DefaultConfiguration.DIFFBLUE_REMOTE_AI_CACHE_DIRECTORY);
    this.client = this.model.newClient(cacheDirectory, modelUri, deploymentName);
    this.classpath = new Classpath(configuration.getClasspath());
    this.sourceCodeIndex = new SourceCodeIndex(classpath, configuration);
    this.classLoaderSource =
        new ClassLoaderSource(configuration.getClasspath(), ClassLoader.getPlatformClassLoader());
    this.typeContext = TypeContext.of(new ClassLoaderTypes(classLoaderSource));
  }

  @Override
  public AnalysisResultSpliterator analyze(final MethodsUnderTest methodsUnderTest) {
    // One request per class, for all of its methods under test.
    final Map<String, List<MethodIdentifier>> byClass = methodsUnderTest.methods.stream()
        .collect(Collectors.groupingBy(
            MethodIdentifier::getClassName, LinkedHashMap::new, Collectors.toList()));
    final Iterator<MethodGroup> groups =
        byClass.values().stream().map(MethodGroup::new).iterator();
    return FullAnalysisEngine.inProcessResults(groups, this::analyze, configuration);
  }

  private AnalysisResult analyze(final MethodGroup group) {
    final RemoteAiResults prompts = ConfiguredRemoteAiInvoker.generate(
        group, configuration, classpath, sourceCodeIndex, model.getMaxPromptTokens());
    final RemoteAiResponse response = client.send(client.createRequest(prompts));
    final List<TestCase> testCases = new RemoteAiResultMapper(
        configuration, classLoaderSource, typeContext, new MethodResolver(typeContext), group)
        .toTestCases(response);
    logger.debug("{} test(s) from the remote AI model for {}", testCases.size(), group);
    return new AnalysisResult.Success(
        group, new AnalysisStatistics(), testCases, Collections.emptyList());
  }

  @Override
  public Configuration getConfiguration() {
    return configuration;
  }

  @Override
  public void close() {
    UserCodeSecurityManager.uninstall();
    try {
      classLoaderSource.close();
    } catch (java.io.IOException e) {
      logger.debug("Failed to close the class loader of the code under test", e);
    }
  }
}
