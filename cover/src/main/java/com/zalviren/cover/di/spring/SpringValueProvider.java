package com.zalviren.cover.di.spring;

import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.tir.replay.values.ValueProvider;

/**
 * The provider of the values of a Spring scenario's tests: those the Spring proxy's context makes
 * in the user class loader, with the formatter of the messages of failed lookups.
 */
public class SpringValueProvider extends ValueProvider {
  private final SpringProxy proxy;
  private final ClassLoader classLoader;
  private final MessageFormatter messageFormatter;

  public SpringValueProvider(
      final SpringProxy proxy, final ClassLoader classLoader, final MessageFormatter messageFormatter) {
    this.proxy = proxy;
    this.classLoader = classLoader;
    this.messageFormatter = messageFormatter;
  }
}
