/*
 * Exposes the name of the parameter a value is prepared for, possibly null.
 */
package com.zalviren.cover.provider.naming;

import javax.annotation.Nullable;

public interface ParameterNameHolder {
  @Nullable
  String getParameterName();
}
