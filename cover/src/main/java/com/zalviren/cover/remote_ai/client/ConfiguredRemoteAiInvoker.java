package com.zalviren.cover.remote_ai.client;

import com.zalviren.analysis.Classpath;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.remote_ai.client.context.ClassOutlinePrompt;
import com.zalviren.cover.remote_ai.client.context.PromptListBuilder;
import com.zalviren.cover.remote_ai.client.context.PromptText;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;

/**
 * Counterpart of RemoteAiInvoker that builds prompts from MethodGroup and Configuration instead of a
 * test class reference and package name.
 */
public class ConfiguredRemoteAiInvoker {
  private ConfiguredRemoteAiInvoker() {}

  private static final Logger logger = LoggerFactory.getLogger(ConfiguredRemoteAiInvoker.class);

  /**
   * Builds the list of prompts for the given class.
   *
   * @param classInfo class the prompts are built for
   * @param configuration Cover configuration
   * @param classpath Java classpath
   * @param sourceCodeIndex source code index
   * @param maxResponseTokens token limit passed to the prompt
   * @return the prompts
   */
  public static RemoteAiResults generate(
      MethodGroup classInfo,
      Configuration configuration,
      Classpath classpath,
      SourceCodeIndex sourceCodeIndex,
      int maxResponseTokens) {
    StopWatch stopwatch = StopWatch.createStarted();
    // The text prompt is added before the class outline. Configuration reaches only the text
    // prompt, while the classpath, index and token limit reach only the outline.
    RemoteAiResults results =
        new PromptListBuilder()
            .addPrompt(new PromptText(classInfo, configuration))
            .addPrompt(
                new ClassOutlinePrompt(
                    classInfo, classpath, sourceCodeIndex, maxResponseTokens))
            .build();
    stopwatch.stop();
    stopwatch.getTime(TimeUnit.SECONDS);
    return results;
  }
}
