package com.zalviren.cover.remote_ai.client.context;

/**
 * Marker interface for prompt types.
 **/
public interface Prompt {
}
