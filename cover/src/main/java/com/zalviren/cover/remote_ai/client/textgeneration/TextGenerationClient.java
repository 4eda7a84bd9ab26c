package com.zalviren.cover.remote_ai.client.textgeneration;

import com.zalviren.cover.remote_ai.client.AiModel;
import com.zalviren.cover.remote_ai.client.RemoteAiClient;
import com.zalviren.cover.remote_ai.client.RemoteAiRequest;
import com.zalviren.cover.remote_ai.client.RemoteAiResponse;
import com.zalviren.cover.remote_ai.client.RemoteAiResults;
import com.zalviren.cover.remote_ai.client.impl.CachingFunction;
import com.zalviren.cover.remote_ai.client.impl.RemoteAiHttpFunction;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

/**
 * Client for a text generation server at the given URL, which takes no token: the prompt is sent
 * as the input and the generated text is the response.
 */
public class TextGenerationClient extends RemoteAiClient {
  private final AiModel model;

  public TextGenerationClient(Path cacheDir, AiModel model, URI baseUrl) {
    super(
        new CachingFunction<>(
            cacheDir.resolve(model.toString()),
            TextGenerationResponse.class,
            new RemoteAiHttpFunction<>(baseUrl, TextGenerationResponse.class)));
    this.model = model;
  }

  @Override
  public final RemoteAiRequest createRequest(RemoteAiResults prompts) {
    return new TextGenerationRequest(prompts.toString(), model.getMaxResponseTokens());
  }

  /** JSON request body: {"inputs","parameters":{"max_new_tokens"}}. */
  public static final class TextGenerationRequest implements RemoteAiRequest {
    @JsonProperty("inputs") private final String inputs;
    @JsonProperty("parameters") private final Map<String, Integer> parameters;

    TextGenerationRequest(String inputs, int maxNewTokens) {
      this.inputs = inputs;
      this.parameters = Collections.singletonMap("max_new_tokens", maxNewTokens);
    }
  }

  /** JSON response body; only the generated text is kept. */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class TextGenerationResponse implements RemoteAiResponse {
    @JsonProperty("generated_text") private final String generatedText;

    @JsonCreator
    public TextGenerationResponse(@JsonProperty("generated_text") String generatedText) {
      this.generatedText = generatedText;
    }

    @JsonIgnore
    @Override
    public String getResponseText() {
      return generatedText;
    }
  }
}
