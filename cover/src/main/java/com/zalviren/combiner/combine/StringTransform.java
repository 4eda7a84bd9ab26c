package com.zalviren.combiner.combine;

/** Rewrites source text before it is parsed. */
public interface StringTransform {

  /** Returns the rewritten text, or null to stop the chain. */
  String transform(String source);
}
