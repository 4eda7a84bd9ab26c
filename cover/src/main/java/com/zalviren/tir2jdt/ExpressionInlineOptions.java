package com.zalviren.tir2jdt;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;

/** Flags to turn on and off certain types of expression inlining */
public final class ExpressionInlineOptions extends InlineOptions {
  private boolean keepImmediateValues = false;
  private boolean inlineChainedMemberAccesses = false;
  private boolean keepConstructors = true;

  /**
   * Defaults: immediate values and constructors are kept, and chained member accesses are not
   * inlined.
   */
  public ExpressionInlineOptions() {
    super();
  }

  public ExpressionInlineOptions(Configuration configuration) {
    super(configuration);
    // The features name the inlining to perform, while these fields hold the inverse, whether to
    // keep.
    inlineChainedMemberAccesses =
        configuration.isEnabled(Feature.INLINE_CHAINED_MEMBER_ACCESSES);
    boolean isInlineConstructors = configuration.isEnabled(Feature.INLINE_CONSTRUCTORS);
    keepConstructors = !isInlineConstructors;
    boolean isInlineImmediateValues = configuration.isEnabled(Feature.INLINE_IMMEDIATE_VALUES);
    keepImmediateValues = !isInlineImmediateValues;
  }

  /** Set false to replace all inlinable constants with their value */
  public final boolean getKeepImmediateValues() {
    return keepImmediateValues;
  }

  /** Set true to allow inlining chains of static field access into a single expression */
  public final boolean getInlineChainedMemberAccesses() {
    return inlineChainedMemberAccesses;
  }

  /** Set false to inline constructor invocations */
  public final boolean getKeepConstructors() {
    return keepConstructors;
  }

  @Override
  public final InlineOptions copyAndReset() {
    // The cast holds because clone keeps the runtime class. keepImmediateValues is copied
    // unchanged, not reset.
    ExpressionInlineOptions copy = (ExpressionInlineOptions) super.copyAndReset();
    copy.inlineChainedMemberAccesses = false;
    copy.keepConstructors = true;
    return copy;
  }
}
