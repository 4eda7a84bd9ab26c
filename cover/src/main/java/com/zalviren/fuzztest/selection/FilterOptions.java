/*
 * Immutable options holding one enabled flag, created only through Builder, where the flag stays
 * false unless setEnabled is called.
 */
package com.zalviren.fuzztest.selection;

public final class FilterOptions {

  private final boolean enabled;

  public static Builder builder() {
    return new Builder();
  }

  private FilterOptions(boolean enabled) {
    this.enabled = enabled;
  }

  public final boolean isEnabled() {
    return enabled;
  }

  public static final class Builder {
    private boolean enabled;

    private Builder() {}

    public final Builder setEnabled(boolean enabled) {
      this.enabled = enabled;
      return this;
    }

    public final FilterOptions build() {
      return new FilterOptions(enabled);
    }
  }
}
