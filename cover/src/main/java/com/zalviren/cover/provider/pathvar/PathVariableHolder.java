/*
 * Exposes the parameter name together with its path variable regex, each possibly null.
 */
package com.zalviren.cover.provider.pathvar;

import javax.annotation.Nullable;

public interface PathVariableHolder {
  @Nullable
  String getParameterName();

  @Nullable
  String getPathVariableRegex();
}
