package com.zalviren.cover.remote_ai.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.remote_ai.client.context.Prompt;
import com.zalviren.cover.remote_ai.client.context.PromptListBuilder;
import com.zalviren.cover.remote_ai.client.impl.azure.AzureMlClient;
import com.zalviren.cover.remote_ai.client.openai.ChatClient;
import com.zalviren.cover.remote_ai.client.textgeneration.TextGenerationClient;
import com.zalviren.cover.utils.DiffblueEnvironmentVariable;
import com.zalviren.stubs.remoteai.RemoteAiEndpoint;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The remote model called through the configured client, against the local endpoint stand-in. */
class RemoteAiClientTest {
  private static final String PROMPT =
      "Write a JUnit 4 test called AdderTest for the method add in the Adder Java class. "
          + "Use imports.\n\npackage demo;\n\npublic class Adder {\n  public int add(int a, int b);\n}\n";

  private final Map<String, String> env = new HashMap<>();
  @TempDir Path cache;

  RemoteAiClientTest() {
    env.put("DIFFBLUE_REMOTE_AI_TOKEN", "secret");
    DiffblueEnvironmentVariable.mockGetEnv(env::get);
  }

  @AfterEach
  void resetEnvironment() {
    DiffblueEnvironmentVariable.resetGetEnv();
  }

  private static RemoteAiResults prompts(String text) {
    return new PromptListBuilder().addPrompt(new Prompt() {
      @Override
      public String toString() {
        return text;
      }
    }).build();
  }

  @Test
  void samePromptTwiceIsAnsweredFromTheCache() throws Exception {
    RemoteAiClient client;
    RemoteAiResponse first;
    try (RemoteAiEndpoint endpoint = RemoteAiEndpoint.start(0, 0)) {
      client = AiModel.LLAMA2_7B.newClient(cache, endpoint.getUri(), "cover-test");
      first = client.send(client.createRequest(prompts(PROMPT)));
    }
    assertTrue(first.getResponseText().contains("new Adder().add(1, 1);"), first.getResponseText());
    try (Stream<Path> files = Files.list(cache.resolve("llama-2-7b-chat"))) {
      assertTrue(files.allMatch(f -> f.getFileName().toString().matches("[0-9a-f]{64}\\.json")));
    }

    // The endpoint is gone: only the cache can answer.
    assertEquals(first, client.send(client.createRequest(prompts(PROMPT))));
    BaseException other =
        assertThrows(BaseException.class, () -> client.send(client.createRequest(prompts("Hi"))));
    assertTrue(other.getMessage().startsWith("Unexpected error"), other.getMessage());
  }

  @Test
  void rateLimitedRequestIsRetried() throws Exception {
    try (RemoteAiEndpoint endpoint = RemoteAiEndpoint.start(0, 1)) {
      RemoteAiClient client = AiModel.LLAMA2_7B.newClient(cache, endpoint.getUri(), "cover-test");
      RemoteAiResponse response = client.send(client.createRequest(prompts(PROMPT)));
      assertTrue(response.getResponseText().contains("public class AdderTest"));
    }
  }

  @Test
  void configurationSelectsTheClientOrFails() {
    URI url = URI.create("http://127.0.0.1:1/score");
    assertInstanceOf(AzureMlClient.class, AiModel.LLAMA2_7B.newClient(cache, url, "d"));
    assertInstanceOf(ChatClient.class, AiModel.GPT4.newClient(cache, null, null));

    env.remove("DIFFBLUE_REMOTE_AI_TOKEN");
    assertInstanceOf(TextGenerationClient.class, AiModel.LLAMA2_7B.newClient(cache, url, null));
    BaseException noToken =
        assertThrows(BaseException.class, () -> AiModel.LLAMA2_7B.newClient(cache, url, "d"));
    assertEquals("Unexpected error: Invalid Remote AI configuration", noToken.getMessage());

    env.put("DIFFBLUE_REMOTE_AI_TOKEN", "secret");
    BaseException noUrl =
        assertThrows(BaseException.class, () -> AiModel.LLAMA2_7B.newClient(cache, null, "d"));
    assertEquals("Unexpected error: Invalid Remote AI configuration", noUrl.getMessage());
  }
}
