package com.zalviren.spring.isolation.framework.mocks;

import com.zalviren.fuzztest.shared.proxy.mockito.MockMethodInvocations;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import com.zalviren.fuzztest.shared.proxy.spring.MockInvocationRecorder;

import java.util.List;

import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;
import org.mockito.internal.configuration.plugins.Plugins;
import org.mockito.invocation.Invocation;
import org.mockito.listeners.InvocationListener;
import org.mockito.listeners.MethodInvocationReport;
import org.mockito.plugins.InlineMockMaker;

/**
 * Implementation of MockitoProxy on the Mockito linked against this class.
 */
public class MockitoProxyImpl implements MockitoProxy {

  /**
   * Records the invocations on the mocks it listens to while recording is on; their arguments
   * only while argument recording is on too.
   */
  private static final class Recorder implements MockInvocationRecorder, InvocationListener {
    private final MockMethodInvocations invocations = new MockMethodInvocations();
    private volatile boolean recording;
    private volatile boolean recordingArguments;

    @Override
    public void reportInvocation(MethodInvocationReport report) {
      if (!recording) {
        return;
      }
      Invocation invocation = (Invocation) report.getInvocation();
      invocations.addInvocation(
          invocation.getMock(),
          invocation.getMethod(),
          invocation.stubInfo() != null,
          recordingArguments ? invocation.getArguments() : null);
    }

    @Override
    public void startRecording() {
      recording = true;
    }

    @Override
    public void stopRecording() {
      recording = false;
    }

    @Override
    public void startArgumentRecording() {
      recordingArguments = true;
    }

    @Override
    public void stopArgumentRecording() {
      recordingArguments = false;
    }

    @Override
    public MockMethodInvocations getMockMethodInvocations() {
      return invocations;
    }
  }

  private final Recorder recorder = new Recorder();

  @Override
  public boolean isInlineMockMakerLoaded() {
    return Plugins.getMockMaker() instanceof InlineMockMaker;
  }

  @Override
  public void initMocks(Object testInstance) {
    MockitoAnnotations.openMocks(testInstance);
  }

  @Override
  public void reset(Object mock) {
    Mockito.reset(mock);
  }

  /**
   * Mockito reads a mock's listeners from its creation settings on each invocation, so a
   * listener added there hears the later invocations.
   */
  @Override
  public void ensureInvocationListener(Object mock, MockInvocationRecorder recorder) {
    List<InvocationListener> listeners =
        Mockito.mockingDetails(mock).getMockCreationSettings().getInvocationListeners();
    if (!listeners.contains(recorder)) {
      listeners.add((InvocationListener) recorder);
    }
  }

  @Override
  public MockInvocationRecorder getMockInvocationRecorder() {
    return recorder;
  }
}
