package com.zalviren.fuzztest.engine;

import com.zalviren.cover.provider.CallProvider;
import com.zalviren.fuzztest.mockmvc.request.ControllerCallInfo;
import com.zalviren.index.MethodIndex;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.decision.ExceptionMatcher;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.replay.TirExecutionResult;

/**
 * Shared services for test generation. createSubject builds a separate engine for each request
 * specification, and isSupported, register and resolve each act on a whole test case.
 */
public interface GenerationContext {

  ClassLoaderTypes getTypes();

  MockingDecider getMockingDecider();

  int getDepth();

  /** The provider of the calls that arrange and act. */
  CallProvider getCallProvider();

  /**
   * Creates a new engine for the supplied request specification.
   *
   * @param spec     The specification of the MockMVC request to be tested.
   * @return A new engine for that request.
   */
  FuzzTestEngine createSubject(ControllerCallInfo spec);

  /**
   * Check whether the given case is legal to emit.
   */
  boolean isSupported(TestCase caseToCheck);

  void register(TestCase caseToCheck);

  TirExecutionResult resolve(TestCase caseToCheck);

  ExceptionMatcher getExceptionMatcher();

  MethodIndex getMethodIndex();
}
