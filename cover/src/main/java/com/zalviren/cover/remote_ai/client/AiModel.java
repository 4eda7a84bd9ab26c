package com.zalviren.cover.remote_ai.client;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.remote_ai.client.impl.azure.AzureMlClient;
import com.zalviren.cover.remote_ai.client.openai.ChatClient;
import com.zalviren.cover.remote_ai.client.openai.CompletionClient;
import com.zalviren.cover.remote_ai.client.textgeneration.TextGenerationClient;
import com.zalviren.cover.utils.DiffblueEnvironmentVariable;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.net.URI;
import java.nio.file.Path;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Each constant holds the name sent to the service, its total token window and the tokens reserved
 * for the response.
 */
public enum AiModel {
  GPT3_5_TEXT_DAVINCI_003("text-davinci-003", 4097, 1536),
  GPT3_5_TURBO("gpt-3.5-turbo", 4096, 1536),
  GPT3_5_TURBO_16K("gpt-3.5-turbo-16k", 16385, 1536),
  GPT4("gpt-4", 8192, 1536),
  GPT4_32K("gpt-4-32k", 32768, 1536),
  LLAMA2_7B("llama-2-7b-chat", 4096, 1536);

  private static final Logger logger = LoggerFactory.getLogger(AiModel.class);

  private final String modelName;
  private final int maxTotalTokens;
  private final int maxResponseTokens;

  AiModel(String modelName, int maxTotalTokens, int maxResponseTokens) {
    this.modelName = modelName;
    this.maxTotalTokens = maxTotalTokens;
    this.maxResponseTokens = maxResponseTokens;
  }

  /**
   * Returns the maximum number of total tokens supported by the model.
   *
   * @return maximum number of total tokens
   */
  public final int getMaxTotalTokens() {
    return maxTotalTokens;
  }

  /**
   * Returns the maximum number of prompt tokens supported by the model.
   *
   * <p>It's calculated as the maximum number of total tokens minus the maximum number of response
   * tokens, or the value of {@code DIFFBLUE_REMOTE_AI_MAX_PROMPT_TOKENS} if that is lower.
   *
   * @return maximum number of prompt tokens
   */
  @JsonIgnore
  public final int getMaxPromptTokens() {
    // An unset or non-numeric DIFFBLUE_REMOTE_AI_MAX_PROMPT_TOKENS counts as no override.
    int override;
    try {
      override = Integer.parseInt(DiffblueEnvironmentVariable.DIFFBLUE_REMOTE_AI_MAX_PROMPT_TOKENS.getValue());
    } catch (NumberFormatException | NullPointerException ignored) {
      override = Integer.MAX_VALUE;
    }
    // The override can only lower the limit. For gpt-3.5-turbo the limit is 4096 - 1536 = 2560, so
    // an override of 3000 still yields 2560, while 2000 yields 2000.
    return Integer.min(override, maxTotalTokens - maxResponseTokens);
  }

  /**
   * Returns the maximum number of reponse tokens allowed by this configuration.
   *
   * @return maximum number of reponse tokens allowed
   */
  @JsonIgnore
  public final int getMaxResponseTokens() {
    return maxResponseTokens;
  }

  /**
   * Matching is exact and case-sensitive on the service name, unlike AiUsageMode.parse. Null or an
   * unknown name yields GPT3_5_TURBO.
   */
  public static AiModel parse(@Nullable String value) {
    if (value == null) {
      return GPT3_5_TURBO;
    }
    for (AiModel model : AiModel.values()) {
      if (model.modelName.equals(value)) {
        return model;
      }
    }
    return GPT3_5_TURBO;
  }

  @Override
  public final String toString() {
    // Returns the service-side name, e.g. "gpt-4", so parse(model.toString()) returns the same
    // constant.
    return modelName;
  }

  /**
   * Returns a new remote AI client based on current configuration.
   *
   * @param cacheDirectory directory passed to the client
   * @param baseUrl URL of the remote AI service
   * @param azureMlDeploymentName name of the model deployment (only required for Azure ML)
   */
  public final RemoteAiClient newClient(
      Path cacheDirectory, @Nullable URI baseUrl, @Nullable String azureMlDeploymentName) {
    // Only whether a token is set matters here; the token itself is never logged.
    boolean hasToken = DiffblueEnvironmentVariable.DIFFBLUE_REMOTE_AI_TOKEN.getValue() != null;
    logger.debug(
        "Remote AI configuration:\n"
            + "  Deployment name:   {}\n"
            + "  URL:               {}\n"
            + "  Token:             {}\n"
            + "  Model:             {}\n"
            + "  Mode:              {}\n"
            + "  Max prompt tokens: {}",
        azureMlDeploymentName,
        baseUrl,
        hasToken,
        modelName,
        DiffblueEnvironmentVariable.DIFFBLUE_REMOTE_AI_MODE.getValue(),
        getMaxPromptTokens());

    // Branches are tried top to bottom and the first match wins. Azure ML needs a deployment name,
    // a URL and a token. Text generation needs a URL with neither token nor deployment name. A
    // token alone selects completion for text-davinci-003 and chat for other gpt- models.
    // LLAMA2_7B with a token works only through Azure ML.
    if (azureMlDeploymentName != null && baseUrl != null && hasToken) {
      return new AzureMlClient(cacheDirectory, this, baseUrl, azureMlDeploymentName);
    } else if (azureMlDeploymentName == null && baseUrl != null && !hasToken) {
      return new TextGenerationClient(cacheDirectory, this, baseUrl);
    } else if (azureMlDeploymentName == null && hasToken && this.equals(GPT3_5_TEXT_DAVINCI_003)) {
      return new CompletionClient(cacheDirectory, baseUrl);
    } else if (hasToken && modelName.startsWith("gpt-")) {
      // baseUrl and the deployment name may both be null on this path.
      return new ChatClient(cacheDirectory, this, baseUrl, azureMlDeploymentName);
    } else {
      throw new BaseException(new UnexpectedMessage("Invalid Remote AI configuration"));
    }
  }
}
