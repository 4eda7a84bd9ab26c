/*
 * Declares no members; the prompts pass a fresh instance to DependencyCollector.
 */
package com.zalviren.cover.remote_ai.client.context;

public final class NullTypeSource {

}
