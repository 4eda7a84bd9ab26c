package com.zalviren.cover.remote_ai.client.context;

import com.zalviren.cover.remote_ai.client.RemoteAiResults;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects prompts and makes a {@link RemoteAiResults} from them.
 * <p>
 * Example:
 * <pre>
 *   PromptListBuilder builder = new PromptListBuilder();
 *   builder.addPrompt(promptInstance);
 *   RemoteAiResults result = builder.build();
 * </pre>
 **/
public final class PromptListBuilder {
  /**
   * Keeps insertion order. Duplicates and null are stored as given, and addPrompt returns this for
   * chaining.
   */
  private List<Prompt> prompts = new ArrayList<>();

  public final PromptListBuilder addPrompt(Prompt extended) {
    this.prompts.add(extended);
    return this;
  }

  public final RemoteAiResults build() {
    return new RemoteAiResults(prompts);
  }
}
