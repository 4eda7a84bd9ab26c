/*
 * Exposes the throwable behind one failed test.
 */
package com.zalviren.fuzztest.shared.proxy.junit4;

public interface IFailure {
  Throwable getException();
}
