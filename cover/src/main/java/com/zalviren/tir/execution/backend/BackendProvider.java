package com.zalviren.tir.execution.backend;

import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestEnvironment;

/** Provides the environment that a test is replayed in: by default the test's own. */
public class BackendProvider {

  public TestEnvironment environmentFor(final TestCase test) {
    return test.getEnvironment();
  }
}
