package com.zalviren.cover.spi;

import javax.annotation.Nullable;

/**
 * A null value means absent, so callers check before use.
 */
public interface Valued {
  /**
   * @return the value, or {@code null} when there is none
   */
  @Nullable
  Object getValue();
}
