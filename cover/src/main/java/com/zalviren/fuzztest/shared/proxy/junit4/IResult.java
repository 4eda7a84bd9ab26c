/*
 * Reports whether a run succeeded and lists its failures.
 */
package com.zalviren.fuzztest.shared.proxy.junit4;

import java.util.List;

public interface IResult {
  boolean wasSuccessful();

  List<IFailure> getFailures();
}
