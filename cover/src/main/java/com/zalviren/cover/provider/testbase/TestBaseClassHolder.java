/*
 * Exposes the test base class name of a provider context, possibly null.
 */
package com.zalviren.cover.provider.testbase;

import com.zalviren.cover.commons.reflect.ClassName;

import javax.annotation.Nullable;

public interface TestBaseClassHolder {
  @Nullable
  ClassName getTestBaseClassName();
}
