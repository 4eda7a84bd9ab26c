/*
 * Controls recording of mock calls, with separate start and stop switches for calls and for
 * arguments, and then exposes the captured invocations.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

import com.zalviren.fuzztest.shared.proxy.mockito.MockMethodInvocations;

public interface MockInvocationRecorder {
  void startRecording();

  void stopRecording();

  void startArgumentRecording();

  void stopArgumentRecording();

  MockMethodInvocations getMockMethodInvocations();
}
