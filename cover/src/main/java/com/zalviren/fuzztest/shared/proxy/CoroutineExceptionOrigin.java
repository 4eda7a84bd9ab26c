/*
 * Marks which test lifecycle phase a reported coroutine throwable came from.
 */
package com.zalviren.fuzztest.shared.proxy;

public enum CoroutineExceptionOrigin {
  BEFORE_ALL,
  BEFORE_EACH,
  TEST_METHOD,
  AFTER_EACH,
  AFTER_ALL
}
