/*
 * Jackson request body shaped as input_data holding parameters (max_new_tokens, temperature,
 * top_p) and input_string, a one-element list with the user message. Its JSON is also the input
 * CachingFunction hashes into a cache key. Any change to the fields or their names therefore
 * changes the key of every request.
 */
package com.zalviren.cover.remote_ai.client.impl.azure;

import com.zalviren.cover.remote_ai.client.AiModel;
import com.zalviren.cover.remote_ai.client.RemoteAiRequest;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** JSON request body for an Azure ML model deployment. */
public final class AzureMlRequest implements RemoteAiRequest {
  /**
   * The model contributes only its max response token count; its name does not appear in the body.
   */
  public AzureMlRequest(AiModel modelName, String userPrompt) {
    this.inputData =
        new InputData(
            new Parameters(modelName.getMaxResponseTokens()), Collections.singletonList(new Message("user", userPrompt)));
  }

  /**
   * Serialized through the annotation even though the field is private and has no getter.
   */
  @JsonProperty("input_data")
  private final InputData inputData;

  public static class InputData {
    public InputData(Parameters parameters, List<Message> inputString) {
      this.parameters = parameters;
      this.inputString = inputString;
    }

    @JsonProperty("parameters")
    private final Parameters parameters;

    @JsonProperty("input_string")
    private final List<Message> inputString;

    @JsonProperty("parameters")
    public Parameters getParameters() {
      return parameters;
    }

    @JsonProperty("input_string")
    public List<Message> getInputString() {
      return inputString;
    }
  }

  public static class Parameters {
    /**
     * The constructor parameter maxNumTokens is what the JSON emits as max_new_tokens.
     */
    public Parameters(int maxNumTokens) {
      this.maxNewTokens = maxNumTokens;
    }

    private final int maxNewTokens;

    /**
     * Temperature and top_p are constants, so two requests differ only in max_new_tokens and the
     * prompt, and only those change the cache key.
     */
    private final double temperature = 0.0d;

    private final double topP = 1d;

    @JsonProperty("max_new_tokens")
    public int getMaxNewTokens() {
      return maxNewTokens;
    }

    @JsonProperty("temperature")
    public double getTemperature() {
      return temperature;
    }

    @JsonProperty("top_p")
    public double getTopP() {
      return topP;
    }
  }

  public static final class Message {
    private String role;
    private String content;

    @JsonCreator
    public Message(@JsonProperty("role") String role, @JsonProperty("content") String content) {
      this.role = role;
      this.content = content;
    }

    /**
     * Serialized as role by the annotation whatever the getter's name is.
     */
    @JsonProperty("role")
    public final String getRule() {
      return role;
    }

    @JsonProperty("content")
    public final String getContent() {
      return content;
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      // Requires the exact same class. Equality then compares role and content.
      if (!(o != null && getClass() == o.getClass())) return false;
      Message message = (Message) o;
      return role.equals(message.role) && content.equals(message.content);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(role, content);
    }
  }
}
