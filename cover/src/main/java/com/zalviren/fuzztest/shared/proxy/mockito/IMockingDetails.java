/*
 * Reports whether an object is a mock, and lets a MockInvocationRecorder be checked for or added
 * as one of its invocation listeners.
 */
package com.zalviren.fuzztest.shared.proxy.mockito;

import com.zalviren.fuzztest.shared.proxy.spring.MockInvocationRecorder;

public interface IMockingDetails {
  boolean isMock();

  boolean hasInvocationListener(MockInvocationRecorder spyRecorder);

  void addInvocationListener(MockInvocationRecorder spyRecorder);
}
