/*
 * Copies the strict-mode flag given at construction into the strict mode fact on every execution,
 * with no other inputs.
 */
package com.zalviren.cover.detection;

import static com.zalviren.cover.commons.configuration.CommonsFacts.*;

import com.zalviren.cover.commons.rules.Facts;

/**
 * Set the strict mode based on the constructor argument flag.
 */
public final class StrictModeSetter extends DetectorBase {

  private final boolean strictMode;

  public StrictModeSetter(final boolean strictMode) {
    super(builder().provides(SPECIFIED_STRICT_MODE));
    this.strictMode = strictMode;
  }

  @Override
  protected final void execute(final Facts context, final Object listener) {
    SPECIFIED_STRICT_MODE.set(context, strictMode);
  }

}
