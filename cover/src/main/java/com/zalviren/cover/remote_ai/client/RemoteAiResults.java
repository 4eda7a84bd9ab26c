/*
 * Holds an ordered list of prompts and renders them as one string, with each prompt's text on its
 * own line.
 */
package com.zalviren.cover.remote_ai.client;

import com.zalviren.cover.remote_ai.client.context.Prompt;

import java.util.List;
import java.util.stream.Collectors;

public final class RemoteAiResults {
  private final List<Prompt> items;

  public RemoteAiResults(List<Prompt> items) {
    this.items = items;
  }

  @Override
  public final String toString() {
    return this.items.stream().map(Object::toString).collect(Collectors.joining("\n"));
  }
}
