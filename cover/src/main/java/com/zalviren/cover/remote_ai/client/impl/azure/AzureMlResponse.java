/*
 * Deserializes a reply from which only the output field is kept and any other properties are
 * ignored. That output is the response text passed downstream.
 */
package com.zalviren.cover.remote_ai.client.impl.azure;

import com.zalviren.cover.remote_ai.client.RemoteAiResponse;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureMlResponse implements RemoteAiResponse {
  @JsonCreator
  public AzureMlResponse(@JsonProperty("output") String output) {
    this.output = output;
  }

  private String output;

  @JsonProperty("output")
  public String getOutput() {
    return output;
  }

  /**
   * Excluded from JSON, so a cached file holds only output and reads back through the creator
   * constructor.
   */
  @JsonIgnore
  @Override
  public String getResponseText() {
    return getOutput();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o != null && getClass() == o.getClass())) return false;
    AzureMlResponse response = (AzureMlResponse) o;
    // Equality and hashCode both depend on output alone.
    return output.equals(response.output);
  }

  @Override
  public int hashCode() {
    return Objects.hash(output);
  }
}
