/*
 * Turns recording of mock invocations, and separately of their arguments, on and off, and returns
 * what was collected.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

import com.zalviren.fuzztest.shared.proxy.mockito.MockMethodInvocations;

/** Records mock method invocations. */
public interface MockInvocationRecorder {
  void startRecording();

  void stopRecording();

  void startArgumentRecording();

  void stopArgumentRecording();

  MockMethodInvocations getMockMethodInvocations();
}
