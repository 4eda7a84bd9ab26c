/*
 * Accepts run listeners and runs a request, returning its result.
 */
package com.zalviren.fuzztest.shared.proxy.junit4;

public interface IJUnitCore {
  void addListener(IRunListener runListener);

  IResult run(IRequest runRequest);
}
