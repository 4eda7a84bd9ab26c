package com.zalviren.cover.commons.facts;

/** A rule of the environment checks that detects facts from the project and the machine. */
public abstract class FactProducer<Listener> extends FactRule<Listener> {
  protected FactProducer(Builder builder) {
    super(builder);
  }
}
