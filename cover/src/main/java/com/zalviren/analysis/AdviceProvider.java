package com.zalviren.analysis;

/** A source of testing advice that keeps what it has found. */
public interface AdviceProvider {

  /** Forgets all advice found so far; returns how many pieces of advice were kept. */
  int invalidateAllAndCount();
}
