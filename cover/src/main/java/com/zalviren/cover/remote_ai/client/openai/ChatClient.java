package com.zalviren.cover.remote_ai.client.openai;

import com.zalviren.cover.remote_ai.client.AiModel;
import com.zalviren.cover.remote_ai.client.RemoteAiClient;
import com.zalviren.cover.remote_ai.client.RemoteAiRequest;
import com.zalviren.cover.remote_ai.client.RemoteAiResponse;
import com.zalviren.cover.remote_ai.client.RemoteAiResults;
import com.zalviren.cover.remote_ai.client.impl.CachingFunction;
import com.zalviren.cover.remote_ai.client.impl.RemoteAiHttpFunction;
import com.zalviren.cover.remote_ai.client.impl.azure.AzureMlRequest.Message;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Client for a chat completion service: the prompt is sent as the single user message and the
 * first choice's message is the response.
 */
public class ChatClient extends RemoteAiClient {
  /** Used when no URL is configured. */
  static final URI DEFAULT_URI = URI.create("https://api.openai.com/v1/chat/completions");

  private final AiModel model;
  @Nullable private final String deployment;

  /**
   * A deployment name, where given, is sent as the model, as deployments name the model behind
   * the service.
   */
  public ChatClient(
      Path cacheDir, AiModel model, @Nullable URI baseUrl, @Nullable String deployment) {
    super(
        new CachingFunction<>(
            cacheDir.resolve(model.toString()),
            ChatResponse.class,
            new RemoteAiHttpFunction<>(baseUrl == null ? DEFAULT_URI : baseUrl, ChatResponse.class)
                .withAuthToken()));
    this.model = model;
    this.deployment = deployment;
  }

  @Override
  public final RemoteAiRequest createRequest(RemoteAiResults prompts) {
    return new ChatRequest(
        deployment == null ? model.toString() : deployment,
        model.getMaxResponseTokens(),
        prompts.toString());
  }

  /** JSON request body: {"model","messages":[{"role":"user","content"}],"max_tokens","temperature"}. */
  public static final class ChatRequest implements RemoteAiRequest {
    @JsonProperty("model") private final String model;
    @JsonProperty("messages") private final List<Message> messages;
    @JsonProperty("max_tokens") private final int maxTokens;
    @JsonProperty("temperature") private final double temperature = 0.0d;

    ChatRequest(String model, int maxTokens, String userPrompt) {
      this.model = model;
      this.maxTokens = maxTokens;
      this.messages = Collections.singletonList(new Message("user", userPrompt));
    }
  }

  /** JSON response body; only the choices' messages are kept. */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class ChatResponse implements RemoteAiResponse {
    @JsonProperty("choices") private final List<Choice> choices;

    @JsonCreator
    public ChatResponse(@JsonProperty("choices") List<Choice> choices) {
      this.choices = choices;
    }

    @JsonIgnore
    @Override
    public String getResponseText() {
      return choices.get(0).message.getContent();
    }
  }

  /** One answer of the service. */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class Choice {
    @JsonProperty("message") private final Message message;

    @JsonCreator
    public Choice(@JsonProperty("message") Message message) {
      this.message = message;
    }
  }
}
