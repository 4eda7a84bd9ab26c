/*
 * Per-class-name loading choices that FilteringClassLoader maps onto parent delegation and local
 * lookup.
 */
package com.zalviren.cover.launcher;

public enum LoadingPolicy {
  DELEGATE_THEN_LOCAL,
  LOCAL_ONLY,
  DELEGATE_ONLY,
  DO_NOT_LOAD
}
