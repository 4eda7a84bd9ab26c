package com.zalviren.fuzztest.shared.proxy.mockito;

import com.zalviren.fuzztest.shared.proxy.spring.MockInvocationRecorder;

/**
 * Access to the Mockito of the user's class path, as linked in the isolated class loader.
 */
public interface MockitoProxy {

  /**
   * Whether the inline mock maker is the one Mockito loaded; asking initialises Mockito.
   */
  boolean isInlineMockMakerLoaded();

  /**
   * Processes the Mockito annotations (such as @Mock and @InjectMocks) on the object's fields.
   */
  void initMocks(Object testInstance);

  /**
   * Forgets the stubbing and the invocations of a mock.
   */
  void reset(Object mock);

  /**
   * Adds the recorder as an invocation listener of the mock, unless it is one already.
   */
  void ensureInvocationListener(Object mock, MockInvocationRecorder recorder);

  /**
   * The one recorder of this proxy; its invocations are collected while it is recording.
   */
  MockInvocationRecorder getMockInvocationRecorder();
}
