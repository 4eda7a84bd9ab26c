package com.zalviren.cover.remote_ai.client;

import com.zalviren.cover.remote_ai.client.impl.CachingFunction;

import java.time.Duration;
import java.util.function.Function;

/**
 * Sending always goes through the responder given at construction; subclasses only decide how
 * requests are built.
 */
public abstract class RemoteAiClient<
    AiRequest extends RemoteAiRequest, AiResponse extends RemoteAiResponse> {
  /**
   * Shared limits: 5 seconds to connect and 90 seconds to wait for a response.
   */
  public static final Duration connectTimeout = Duration.ofSeconds(5);
  public static final Duration responseTimeout = Duration.ofSeconds(90);

  private final Function<AiRequest, AiResponse> responder;

  public RemoteAiClient(CachingFunction responder) {
    this.responder = responder;
  }

  /**
   * Returns an object representing the request that will be sent to the model.
   *
   * @param prompts user prompts for the request
   * @return request object
   */
  public abstract AiRequest createRequest(RemoteAiResults prompts);

  /**
   * Send a request to the remote AI service returning its response.
   *
   * @param request the request to be sent
   * @return the response from the request
   */
  public final AiResponse send(AiRequest request) {
    // Whether a request reaches the service is up to the responder; this method adds no handling
    // of its own.
    return this.responder.apply(request);
  }
}
