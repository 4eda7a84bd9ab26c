package com.zalviren.cover.remote_ai.client.openai;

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
import java.util.List;

import javax.annotation.Nullable;

/**
 * Client for a text completion service, which only the text-davinci-003 model uses: the prompt is
 * sent whole and the first choice's text is the response.
 */
public class CompletionClient extends RemoteAiClient {
  /** Used when no URL is configured. */
  static final URI DEFAULT_URI = URI.create("https://api.openai.com/v1/completions");

  private static final AiModel MODEL = AiModel.GPT3_5_TEXT_DAVINCI_003;

  public CompletionClient(Path cacheDir, @Nullable URI baseUrl) {
    super(
        new CachingFunction<>(
            cacheDir.resolve(MODEL.toString()),
            CompletionResponse.class,
            new RemoteAiHttpFunction<>(
                    baseUrl == null ? DEFAULT_URI : baseUrl, CompletionResponse.class)
                .withAuthToken()));
  }

  @Override
  public final RemoteAiRequest createRequest(RemoteAiResults prompts) {
    return new CompletionRequest(prompts.toString());
  }

  /** JSON request body: {"model","prompt","max_tokens","temperature"}. */
  public static final class CompletionRequest implements RemoteAiRequest {
    @JsonProperty("model") private final String model = MODEL.toString();
    @JsonProperty("prompt") private final String prompt;
    @JsonProperty("max_tokens") private final int maxTokens = MODEL.getMaxResponseTokens();
    @JsonProperty("temperature") private final double temperature = 0.0d;

    CompletionRequest(String prompt) {
      this.prompt = prompt;
    }
  }

  /** JSON response body; only the choices' texts are kept. */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class CompletionResponse implements RemoteAiResponse {
    @JsonProperty("choices") private final List<Choice> choices;

    @JsonCreator
    public CompletionResponse(@JsonProperty("choices") List<Choice> choices) {
      this.choices = choices;
    }

    @JsonIgnore
    @Override
    public String getResponseText() {
      return choices.get(0).text;
    }
  }

  /** One answer of the service. */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class Choice {
    @JsonProperty("text") private final String text;

    @JsonCreator
    public Choice(@JsonProperty("text") String text) {
      this.text = text;
    }
  }
}
