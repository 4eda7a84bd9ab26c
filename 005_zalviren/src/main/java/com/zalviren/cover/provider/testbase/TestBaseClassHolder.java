package com.zalviren.cover.provider.testbase;

import com.zalviren.cover.commons.reflect.ClassIdentifier;

import javax.annotation.Nullable;

/**
 * Returns null when no test base class name was set.
 */
public interface TestBaseClassHolder {
  @Nullable
  ClassIdentifier getTestBaseClassName();
}
