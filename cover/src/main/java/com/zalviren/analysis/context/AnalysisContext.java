package com.zalviren.analysis.context;

/** The context that the analyses made on a thread belong to. */
public final class AnalysisContext {
  /** The context of the current thread, if one was set. */
  public static final ThreadLocal<AnalysisContext> CURRENT = new ThreadLocal<>();
}
