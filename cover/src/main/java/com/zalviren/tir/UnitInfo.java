package com.zalviren.tir;

import java.util.Optional;
import javax.annotation.Nullable;

/** The unit a test is about, as it is shown to users. */
public final class UnitInfo {

  @Nullable private final String displayName;

  public UnitInfo(@Nullable final String displayName) {
    this.displayName = displayName;
  }

  /** The name to show for the unit; empty to show its method signature. */
  public Optional<String> getDisplayName() {
    return Optional.ofNullable(displayName);
  }
}
