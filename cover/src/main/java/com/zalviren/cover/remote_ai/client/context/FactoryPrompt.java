package com.zalviren.cover.remote_ai.client.context;

import com.zalviren.tir.model.target.ref.TestClassRef;

/**
 * Builds a prompt without source code context. And suggests that the LLM should create a Factory to create a object of the test class.
 **/
public final class FactoryPrompt implements Prompt {

  private final String text;

  public FactoryPrompt(TestClassRef testClass) {
    StringBuilder prompt = new StringBuilder();
    // The class name comes from TestClassRef.toString(). The text ends with a blank line.
    prompt.append("Write a Java class Factory ")
        .append("that contains a parameterless static method create() ")
        .append("that returns an instance of the Java class ")
        .append(testClass)
        .append(". Use typical values for the arguments.\n\n");
    text = prompt.toString();
  }

  @Override
  public final String toString() {
    return text;
  }
}
