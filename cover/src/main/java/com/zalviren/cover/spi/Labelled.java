/*
 * Supplies an optional path variable regular expression; null means none.
 */
package com.zalviren.cover.spi;

import javax.annotation.Nullable;

public interface Labelled {

  @Nullable
  String getPathVariableRegex();
}
