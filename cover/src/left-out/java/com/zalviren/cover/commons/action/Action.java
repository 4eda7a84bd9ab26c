package com.zalviren.cover.commons.action;

/** Represents an optionally impure functional action that can be run. */
public interface Action {
  /** Performs the underlying action. */
  void run();
}
