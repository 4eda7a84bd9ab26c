package com.zalviren.cover.sandbox.execution;

/** A thread domain in force until it is closed; closing restores the domain it replaced. */
@FunctionalInterface
public interface TemporaryThreadDomain extends AutoCloseable {

  @Override
  void close();
}
