package com.zalviren.tir2jdt;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;

/** Flags to turn on and off certain types of TIR inlining */
public class InlineOptions implements Cloneable {
  private boolean inlineEnabled = true;
  private boolean keepArrangeIntoActAssert = true;
  private boolean keepActIntoAssert = true;

  public InlineOptions() {
    super();
  }

  /**
   * inlineEnabled stays true whatever the configuration says. Only copyAndReset turns it off.
   */
  public InlineOptions(Configuration configuration) {
    boolean isInlineArrangeIntoActAssert = configuration.isEnabled(Feature.INLINE_ARRANGE_INTO_ACT_ASSERT);
    keepArrangeIntoActAssert = !isInlineArrangeIntoActAssert;
    boolean isInlineActIntoAssert = configuration.isEnabled(Feature.INLINE_ACT_INTO_ASSERT);
    keepActIntoAssert = !isInlineActIntoAssert;
  }

  /** Set false to entirely avoid TIR inlining */
  public final boolean getInlineEnabled() {
    return inlineEnabled;
  }

  /** Set false to inline all allowed Arrange into subsequent sections */
  public final boolean getKeepArrangeIntoActAssert() {
    return keepArrangeIntoActAssert;
  }

  /** Set false to inline all allowed Act into subsequent sections */
  public final boolean getKeepActIntoAssert() {
    return keepActIntoAssert;
  }

  /** Create a new set of inline options with everything turned off */
  public InlineOptions copyAndReset() {
    try {
      // A field-by-field copy that includes subclass fields. CloneNotSupportedException cannot
      // arise, since this class implements Cloneable.
      InlineOptions copy = (InlineOptions) clone();
      copy.keepActIntoAssert = true;
      copy.keepArrangeIntoActAssert = true;
      // "Off" means keeping every section as it is and disabling inlining altogether.
      copy.inlineEnabled = false;
      return copy;
    } catch (CloneNotSupportedException cnse) {
      throw new AssertionError("Failed to clone " + this, cnse);
    }
  }
}
