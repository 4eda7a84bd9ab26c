package com.zalviren.fuzztest.engine;

import com.zalviren.cover.agent.readwrite.Runtime.RecordedValues;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.fuzztest.shared.proxy.mockito.MockMethodInvocations;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.expr.nodes.Expression;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A wrapper class for the result of running fuzz tests.
 */
public final class TestResult {

  /**
   * The test case that was run.
   */
  public final TestCase target;

  /**
   * The index of this test.
   */
  public final int index;

  /**
   * The creation action.
   */
  public final Action method;

  /**
   * Reasons why this test was or wasn't emitted.
   */
  public final IncompletenessReasons reasons;

  /**
   * The values recorded during the target test execution.
   */
  public final @Nullable RecordedValues recordedValues;

  /**
   * The values associated with each expression encountered during execution.
   */
  public final Map<Expression, Object> valuesByVariable;

  /**
   * When Mockito is used, this field holds the information about methods that were called on mocks.
   */
  public final MockMethodInvocations mockInvocations;

  /**
   * The exception thrown.
   */
  public final @Nullable Throwable exception;

  /**
   * Any message found during execution.
   */
  public final @Nullable BaseMessage message;

  /**
   * Set to true when the test should be emitted.
   */
  public final boolean emitted;

  /**
   * emitted is stored separately from reasons.emitted, and nothing here keeps the two in
   * agreement. Collections are stored without being copied.
   */
  public TestResult(
      TestCase target,
      int index,
      Action method,
      IncompletenessReasons reasons,
      @Nullable RecordedValues recordedValues,
      Map<Expression, Object> valuesByVariable,
      MockMethodInvocations mockInvocations,
      @Nullable Throwable exception,
      @Nullable BaseMessage message,
      boolean emitted) {
    this.target = target;
    this.index = index;
    this.method = method;
    this.reasons = reasons;
    this.recordedValues = recordedValues;
    this.valuesByVariable = valuesByVariable;
    this.mockInvocations = mockInvocations;
    this.exception = exception;
    this.message = message;
    this.emitted = emitted;
  }

  /**
   * Creates a result without recorded values, mock invocations or messages.
   *
   * @param target the test case that was run
   * @param index the index of this test
   * @param method the creation action
   * @param reasons why this result was or wasn't emitted
   */
  public TestResult(
      TestCase target,
      int index,
      Action method,
      IncompletenessReasons reasons) {
    // A result built this way is never marked emitted, whatever reasons says. It has an empty
    // value map, a fresh mock-invocation record, and no recorded values, exception or message.
    this(
        target,
        index,
        method,
        reasons,
        null,
        Collections.emptyMap(),
        new MockMethodInvocations(),
        null,
        null,
        false);
  }
}
