package com.zalviren.cover.remote_ai.client;

/**
 * A request body for a remote AI service. Clients send it as JSON, and its JSON form is also the
 * key of the response cache.
 */
public interface RemoteAiRequest {
}
