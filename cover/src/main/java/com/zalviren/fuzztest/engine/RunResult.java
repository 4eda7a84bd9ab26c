package com.zalviren.fuzztest.engine;

import com.zalviren.cover.agent.coverage.EdgeCoverage;
import com.zalviren.cover.agent.readwrite.Runtime.RecordedValues;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.fuzztest.shared.proxy.mockito.MockMethodInvocations;
import com.zalviren.tir.expr.nodes.Expression;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * This class contains the result of executing a test case.
 */
public final class RunResult {

  /**
   * The {@link RecordedValues} object containing values recorded during the target test execution.
   */
  public final @Nullable RecordedValues recordedValues;

  /**
   * When Mockito is used, this field holds the information about methods that were called on mocks.
   */
  public final MockMethodInvocations mockInvocations;

  /**
   * The arguments passed to the method under test.
   */
  public final @Nullable List<Object> args;

  /**
   * The return value.
   */
  public final @Nullable Object returnValue;

  /**
   * The exception thrown.
   */
  public final @Nullable Throwable exception;

  /**
   * The fatal error thrown.
   */
  public final @Nullable Throwable fatalError;

  /**
   * Any other message found during execution.
   */
  public final @Nullable BaseMessage message;

  /**
   * All the values associated with each expression.
   */
  public final Map<Expression, Object> valuesByVariable;

  /**
   * All edges covered during execution.
   */
  public final EdgeCoverage edgeCoverage;

  public final boolean complete;

  public final boolean stubbed;

  public RunResult(
      @Nullable RecordedValues recordedValues,
      MockMethodInvocations mockInvocations,
      @Nullable List<Object> args,
      @Nullable Object returnValue,
      @Nullable Throwable exception,
      @Nullable Throwable fatalError,
      @Nullable BaseMessage message,
      Map<Expression, Object> valuesByVariable,
      EdgeCoverage edgeCoverage,
      boolean complete,
      boolean stubbed) {
    this.recordedValues = recordedValues;
    this.mockInvocations = mockInvocations;
    this.args = args;
    this.returnValue = returnValue;
    this.exception = exception;
    this.fatalError = fatalError;
    this.message = message;
    this.valuesByVariable = valuesByVariable;
    this.edgeCoverage = edgeCoverage;
    this.complete = complete;
    this.stubbed = stubbed;
  }

  /**
   * Constructs an empty run result with the given coverage, completeness and stubbed flags.
   */
  public RunResult(EdgeCoverage edgeCoverage, boolean complete, boolean stubbed) {
    // Builds an empty run: no recorded values, arguments, return value, exception, fatal error or
    // message, and an empty value map. Each call gets its own SimpleMockMethodInvocations, so
    // results never share one invocation record.
    this(
        null,
        new MockMethodInvocations(),
        null,
        null,
        null,
        null,
        null,
        Collections.emptyMap(),
        edgeCoverage,
        complete,
        stubbed);
  }
}
