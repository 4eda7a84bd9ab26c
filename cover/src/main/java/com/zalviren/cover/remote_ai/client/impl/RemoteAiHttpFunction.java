/*
 * Sends a request as a JSON POST to a fixed URI and reads the reply back as the given response
 * type. Headers, including an optional bearer token, are collected by chained calls before apply
 * and copied onto every request. Each apply builds a new client with connect and read timeouts
 * taken from RemoteAiClient and closes it at the end. The POST runs through a Retrier with fixed
 * delays. Non-200 statuses and timeouts become BaseExceptions carrying specific messages.
 */
package com.zalviren.cover.remote_ai.client.impl;

import com.zalviren.cover.commons.system.Retrier;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.RemoteAiTimeoutMessage;
import com.zalviren.cover.message.environment.RemoteAiTooManyRequestsMessage;
import com.zalviren.cover.message.environment.RemoteAiUnauthorizedMessage;
import com.zalviren.cover.message.internalexception.RemoteAiBadRequestMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.remote_ai.client.RemoteAiClient;
import com.zalviren.cover.utils.DiffblueEnvironmentVariable;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * A {@link Function} that sends its argument to the supplied {@link URI} using a {@code POST}
 * {@code Content-Type: application/json} request and expects a JSON encoded response to be
 * returned.
 */
public final class RemoteAiHttpFunction<AiRequest, AiResponse>
    implements Function<AiRequest, AiResponse> {

  /**
   * Evaluates to [10000, 30000] milliseconds, which is the delay list handed to Retrier.
   */
  private static final List<Long> RETRY_DELAYS_MILLIS =
      Stream.of(Duration.ofSeconds(10), Duration.ofSeconds(30))
          .map(Duration::toMillis)
          .collect(Collectors.toList());

  private final URI uri;
  private final Class<? extends AiResponse> responseType;
  /**
   * Insertion order is the order headers are sent in. Calling header again with the same name
   * replaces the earlier value.
   */
  private final Map<String, String> headers = new LinkedHashMap<>();

  public RemoteAiHttpFunction(URI uri, Class<? extends AiResponse> responseType) {
    this.uri = uri;
    this.responseType = responseType;
  }

  public final RemoteAiHttpFunction header(String name, String value) {
    headers.put(name, value);
    return this;
  }

  /**
   * If the environment variable yields null, the literal DUMMY is sent as the token. The request
   * still goes out, and a rejection surfaces as the 401 branch.
   */
  public final RemoteAiHttpFunction withAuthToken() {
    headers.put(
        "Authorization",
        "Bearer " + Optional.ofNullable(DiffblueEnvironmentVariable.DIFFBLUE_REMOTE_AI_TOKEN.getValue()).orElse("DUMMY"));
    return this;
  }

  @Override
  public final AiResponse apply(AiRequest request) {
    // The durations are passed in whole seconds, so getSeconds drops any sub-second part; a 1.5 s
    // timeout becomes 1 s.
    Client client =
        ClientBuilder.newBuilder()
            .connectTimeout(RemoteAiClient.connectTimeout.getSeconds(), TimeUnit.SECONDS)
            .readTimeout(RemoteAiClient.responseTimeout.getSeconds(), TimeUnit.SECONDS)
            .build();
    WebTarget target = client.target(uri);
    Invocation.Builder requestBuilder = target.request(MediaType.APPLICATION_JSON);
    for (Map.Entry<String, String> header : headers.entrySet()) {
      requestBuilder.header(header.getKey(), header.getValue());
    }
    // The request object is handed to the JAX-RS client for JSON encoding. Only the 400 branch
    // serializes it again, with a new ObjectMapper.
    Entity entity = Entity.entity(request, MediaType.APPLICATION_JSON);
    try {
      // isNotRateLimited accepts any status other than 429, so only 429 replies are handed back to
      // Retrier to be tried again.
      Response response = new Retrier<Response>(RETRY_DELAYS_MILLIS)
          .retryUntil(() -> requestBuilder.post(entity), RemoteAiHttpFunction::isNotRateLimited);

      // Branches checked in order: 400 carries the request JSON, 401 and a 429 that still reaches
      // this point get their own messages, and any other non-200 status is reported as unexpected.
      if (response.getStatus() == HttpURLConnection.HTTP_BAD_REQUEST) {
        throw new BaseException(new RemoteAiBadRequestMessage(new ObjectMapper().writeValueAsString(request)));
      } else if (response.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
        throw new BaseException(new RemoteAiUnauthorizedMessage());
      } else if (response.getStatus() == 429) {
        throw new BaseException(new RemoteAiTooManyRequestsMessage());
      } else if (response.getStatus() != HttpURLConnection.HTTP_OK) {
          throw new BaseException(new UnexpectedMessage("Request failed: " + response));
      }
      return response.readEntity(responseType);
    } catch (BaseException cause) {
      throw cause;
    } catch (Exception cause) {
      // Only the immediate cause is checked, so a timeout wrapped one level deep maps to the
      // timeout message. A timeout nested deeper falls through to the unexpected message.
      if (cause.getCause() instanceof SocketTimeoutException) {
        throw new BaseException(new RemoteAiTimeoutMessage(RemoteAiClient.responseTimeout));
      }

      // The wrapped exception's own cause is passed on, not the exception itself, which is
      // dropped.
      throw new BaseException(new UnexpectedMessage(cause.getMessage(), cause.getCause()));
    } finally {
      client.close();
    }
  }

  private static boolean isNotRateLimited(Response response) {
    return response.getStatus() != 429;
  }
}
