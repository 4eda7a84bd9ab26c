package com.zalviren.fuzztest.remoteai;

import com.zalviren.analysis.Classpath;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.index.MethodIndex;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.remote_ai.client.RemoteAiClient;
import com.zalviren.cover.remote_ai.client.RemoteAiInvoker;
import com.zalviren.cover.remote_ai.client.AiModel;
import com.zalviren.cover.remote_ai.client.RemoteAiResults;
import com.zalviren.cover.remote_ai.client.RemoteAiRequest;
import com.zalviren.cover.remote_ai.client.RemoteAiResponse;
import com.zalviren.cover.remote_ai.client.ResponseConverter;
import com.zalviren.cover.remote_ai.client.SourceCodeIndex;
import com.zalviren.cover.sandbox.execution.TemporarilyRelaxPolicy;
import com.zalviren.cover.utils.DefaultConfiguration;
import com.zalviren.cover.utils.DirectoryUtils;
import com.zalviren.fuzztest.candidates.ConstructorStrategy;
import com.zalviren.tir.TirValue;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.target.ref.TestClassRef;
import com.zalviren.tir.types.model.reference.TypeReference;

import java.net.URI;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Asks a remote AI service for a value of the requested type, using the call context. A failed
 * request yields no values rather than an error.
 */
public class RemoteAiObjectProvider extends AbstractValueProvider<ProviderContext> {

  private static final Logger logger = LoggerFactory.getLogger(RemoteAiObjectProvider.class);

  private final RemoteAiClient client;
  private final MethodIndex context;
  private final Configuration configuration;
  private final int index;
  private final Classpath classpath;
  private final SourceCodeIndex promptBuilder;
  private final AiModel clientFactory;

  /**
   * Creates a new instance of a {@link ContextObjectProvider} that makes Remote
   * AI Api calls for generating objects.
   *
   * @param providerIndex
   *          the index of this provider
   * @param context
   *          the method index for context
   * @param classLoaderTypes
   *          the project specific classloader representing a project under test
   * @param configuration
   *          the configuration
   * @param clientFactory
   *          for building the client
   * @param remoteAiApiUrl
   *          url for remote AI calls
   * @param remoteAiApiKey
   *          api key for remote AI calls
   */
  public RemoteAiObjectProvider(
      final int providerIndex,
      final MethodIndex context,
      final ClassLoaderTypes classLoaderTypes,
      final Configuration configuration,
      final AiModel clientFactory,
      @Nullable final URI remoteAiApiUrl,
      @Nullable final String remoteAiApiKey) {
    super(classLoaderTypes);
    // The cache directory sits under the Cover data directory of the working directory. It must
    // exist before the client is created, because the client is given its path.
    final Path dataDirectory = DefaultConfiguration.getDiffblueDirectory(configuration.getWorkingDirectory());
    final Path cacheDirectory = dataDirectory
        .resolve(DefaultConfiguration.DIFFBLUE_REMOTE_AI_CACHE_DIRECTORY);
    DirectoryUtils.ensureDirectory(
        dataDirectory,
        cacheDirectory,
        "Cache directory for AI calls");

    this.index = providerIndex;
    this.context = context;
    this.configuration = configuration;
    // The URL and key may be null and are passed to the factory unchanged.
    client = clientFactory.newClient(
        cacheDirectory,
        remoteAiApiUrl,
        remoteAiApiKey);
    // The prompt's sources and classes come from the project's class path, as the remote AI
    // engine reads them.
    classpath = new Classpath(configuration.getClasspath());
    promptBuilder = new SourceCodeIndex(classpath, configuration);
    this.clientFactory = clientFactory;
  }

  protected final Class<?> getValueClass() {
    return ProviderContext.class;
  }

  private List<ObjectProviderResult> requestObjects(
      TypeReference method,
      ProviderContext callContext) {
    // Rejected types return an empty list before any prompt is built, so they never cause a remote
    // call.
    if (ConstructorStrategy.isRejectedType(method.getRawType())) {
      return Collections.emptyList();
    }
    // The sandbox policy is relaxed only inside this block. Try-with-resources restores it on
    // close, including when send or convert throws.
    try (TemporarilyRelaxPolicy relaxed = new TemporarilyRelaxPolicy(true)) {
      // The factory is asked for in the package of the call the value is for (the type's own
      // package when the context names no call).
      final String targetPackage = callContext.getInvocation() == null
          ? method.getRawType().getPackageName()
          : callContext.getInvocation().getDeclaringClass().getJavaClass().getPackageName();
      // The prompt is limited by the factory's maximum token count.
      final RemoteAiResults prompt = RemoteAiInvoker.generate(
          new TestClassRef(ClassName.of(method.getRawType()), null),
          classpath,
          promptBuilder,
          targetPackage,
          clientFactory.getMaxPromptTokens());
      final RemoteAiRequest request = client.createRequest(prompt);
      final RemoteAiResponse response = client.send(request);

      final ResponseConverter converter = new ResponseConverter(
          configuration,
          context,
          types,
          targetPackage,
          method);

      final TirValue value = converter.convert(response);
      // A successful request yields exactly one value, tagged with this provider's index.
      return Collections.singletonList(new ObjectProviderResult(value, index, this));
    } catch (Exception exception) {
      logger.debug("RemoteAiObjectProvider failed for {}", method, exception);
    }
    return Collections.emptyList();
  }

  protected final List generateValues(Term method, ProviderContext providerContext) {
    // This cast runs outside the catch in requestObjects, so a context that is not a ProviderContext
    // throws ClassCastException to the caller.
    return requestObjects(method, providerContext);
  }
}
