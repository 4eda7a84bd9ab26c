package com.zalviren.cover.remote_ai.client;

import com.zalviren.analysis.Classpath;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.remote_ai.client.context.FactoryPrompt;
import com.zalviren.cover.remote_ai.client.context.MethodSetPrompt;
import com.zalviren.cover.remote_ai.client.context.PromptListBuilder;
import com.zalviren.tir.model.target.ref.TestClassRef;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;

/**
 * Static entry point only; the private constructor stops instantiation.
 */
public class RemoteAiInvoker {
  private RemoteAiInvoker() {}

  private static final Logger logger = LoggerFactory.getLogger(RemoteAiInvoker.class);

  /**
   * Builds the list of prompts for the given class.
   *
   * @param classRef type under test
   * @param classpath java classpath
   * @param sourceCodeIndex source code index
   * @param packageName package name passed to the prompt
   * @param maxResponseTokens token limit passed to the prompt
   * @return the prompts
   */
  public static RemoteAiResults generate(
      TestClassRef classRef,
      Classpath classpath,
      SourceCodeIndex sourceCodeIndex,
      String packageName,
      int maxResponseTokens) {
    StopWatch stopwatch = StopWatch.createStarted();
    // The factory prompt is added before the method-set prompt. The package name, classpath, index
    // and token limit reach only the method-set prompt; the factory prompt sees just the class
    // reference.
    RemoteAiResults results =
        new PromptListBuilder()
            .addPrompt(new FactoryPrompt(classRef))
            .addPrompt(
                new MethodSetPrompt(
                    classRef, classpath, sourceCodeIndex, packageName, maxResponseTokens))
            .build();
    stopwatch.stop();
    stopwatch.getTime(TimeUnit.SECONDS);
    return results;
  }
}
