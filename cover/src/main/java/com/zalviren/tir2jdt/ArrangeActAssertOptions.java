package com.zalviren.tir2jdt;

/** Controls which Arrange/Act/Assert blocks we keep */
public final class ArrangeActAssertOptions extends InlineOptions {
  private boolean arrangeEnabled = true;
  private boolean actEnabled = true;

  /** Should we emit the Arrange block of statements? */
  public final boolean getArrangeEnabled() {
    return arrangeEnabled;
  }

  /** Should we emit the Act line / statement? */
  public final boolean getActEnabled() {
    return actEnabled;
  }

  /** Should we emit the Assert block of statements? */
  public final boolean getAssertEnabled() {
    return assertEnabled;
  }

  private boolean assertEnabled = true;

  @Override
  public final InlineOptions copyAndReset() {
    // Only the Assert block is turned off. Arrange and Act keep whatever the original held.
    ArrangeActAssertOptions copy = (ArrangeActAssertOptions) super.copyAndReset();
    copy.assertEnabled = false;
    return copy;
  }
}
