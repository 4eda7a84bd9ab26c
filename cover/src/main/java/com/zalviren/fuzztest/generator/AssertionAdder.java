package com.zalviren.fuzztest.generator;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.zalviren.cover.sandbox.execution.WrapThrowableInBaseException;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.tir.TestCase;

import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Adds assertions to {@link TestCase test cases}.
 */
public interface AssertionAdder {
  Logger LOGGER = LoggerFactory.getLogger(AssertionAdder.class);

  /**
   * Adds assertions to the given test case.
   *
   * @param testCase   testCase that is to get assertions added to it
   * @param spring     settings used for the assertions, may be null
   * @param liteProxy  the lite spring proxy, may be null
   * @return the test case with assertions
   */
  TestCase addAssertions(TestCase testCase, @Nullable ResultMatcherSettings spring,
      @Nullable SpringProxy liteProxy);


  /**
   * Runs addAssertions through SafeExecutor, so any throwable surfaces as a BaseException. A
   * BaseException yields a test case rather than propagating.
   */
  default TestCase addAssertionsSafely(
      final TestCase testCase,
      @Nullable final ResultMatcherSettings spring,
      @Nullable final SpringProxy liteProxy) {

    // The count is taken before addAssertions runs because assertion generation may extend the
    // body. The catch block relies on it.
    int numStatements = testCase.getBody().getStatementCount();

    try {
      return SafeExecutor.run(
          () -> addAssertions(testCase, spring, liteProxy),
          (t, trace) -> WrapThrowableInBaseException.run(t, trace), null);
    } catch (BaseException e) {
      // keep only the statements present before assertions were added
      TestCase trimmed = testCase.withStatements(
          testCase.getBody().getStatements().stream()
              .limit(numStatements)
              .collect(Collectors.toList()));

      // The failure travels with the returned test as a message instead of being thrown.
      trimmed.addMessage(e.getBaseMessage());

      if (e.getBaseMessage()
          .toString()
          .contains("java.lang.AssertionError")) {
        LOGGER.warn("Error making assertions: {}", e.getBaseMessage());
      }
      return trimmed;
    }
  }
}
