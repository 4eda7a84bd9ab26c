/*
 * Abstraction over a remote AI reply, exposing only its text.
 */
package com.zalviren.cover.remote_ai.client;

public interface RemoteAiResponse {
    String getResponseText();
}
