package com.zalviren.cover.analytics.reporting;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;

/** Posts payloads as JSON to the reports endpoint. */
public final class TelemetryHttpClient {
  private final ObjectMapper mapper = new ObjectMapper();

  /** Fails with an unchecked exception when the post fails or is not answered with success. */
  public void post(URI uri, Object payload) {
    try {
      HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        mapper.writeValue(out, payload);
      }
      int status = connection.getResponseCode();
      connection.disconnect();
      if (status / 100 != 2) {
        throw new IllegalStateException("Reports endpoint answered " + status);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
