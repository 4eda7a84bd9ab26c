/*
 * Builds a RemoteAiClient whose function is the file cache wrapped around an authorized HTTP POST.
 * The POST also carries the azureml-model-deployment header. Cache files go into a subdirectory
 * named after the model, because the request body holds only the model's max token count. Requests
 * for different models with equal limits would otherwise share a key.
 */
package com.zalviren.cover.remote_ai.client.impl.azure;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.remote_ai.client.AiModel;
import com.zalviren.cover.remote_ai.client.RemoteAiClient;
import com.zalviren.cover.remote_ai.client.RemoteAiRequest;
import com.zalviren.cover.remote_ai.client.RemoteAiResults;
import com.zalviren.cover.remote_ai.client.impl.CachingFunction;
import com.zalviren.cover.remote_ai.client.impl.RemoteAiHttpFunction;

import java.net.URI;
import java.nio.file.Path;

import org.slf4j.Logger;

public class AzureMlClient extends RemoteAiClient {
  private static final Logger LOGGER = LoggerFactory.getLogger(AzureMlClient.class);

  private final AiModel modelName;

  public AzureMlClient(Path cacheDir, AiModel modelName, URI uri, String deployment) {
    super(
        new CachingFunction<>(
            cacheDir.resolve(modelName.toString()),
            AzureMlResponse.class,
            new RemoteAiHttpFunction<>(uri, AzureMlResponse.class)
                .withAuthToken()
                .header("azureml-model-deployment", deployment)));
    this.modelName = modelName;
  }

  @Override
  public final RemoteAiRequest createRequest(RemoteAiResults results) {
    // The whole prompt is results.toString(), sent as a single user message.
    return new AzureMlRequest(modelName, results.toString());
  }
}
