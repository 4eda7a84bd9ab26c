package com.zalviren.cover.commons.facts;

/** A rule of the environment checks that works facts out from other facts. */
public abstract class FactProcessor<Listener> extends FactRule<Listener> {
  protected FactProcessor(Builder builder) {
    super(builder);
  }
}
