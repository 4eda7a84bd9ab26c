package com.zalviren.tir.replay.scenario;

import com.zalviren.cover.agent.coverage.RecordingFilter;
import com.zalviren.cover.agent.readwrite.Runtime.RecordedValues;
import com.zalviren.fuzztest.shared.proxy.mockito.MockMethodInvocations;
import com.zalviren.tir.TestEnvironment;
import com.zalviren.tir.TestUnit;
import com.zalviren.tir.types.model.core.TypeModel;

import javax.annotation.Nullable;

/**
 * What a test is replayed with besides its steps: the environment and unit of the test, which
 * classes the recording covers, and what the replay records.
 */
public class TestScenario {

  private final TestEnvironment environment;
  @Nullable private final TestUnit unit;
  @Nullable private final RecordingFilter recordingFilter;
  private final MockContext mockContext = new MockContext();
  @Nullable private RecordedValues recordedValues;

  public TestScenario(final TestEnvironment environment, @Nullable final TestUnit unit,
      @Nullable final RecordingFilter recordingFilter) {
    this.environment = environment;
    this.unit = unit;
    this.recordingFilter = recordingFilter;
  }

  public TestEnvironment getEnvironment() {
    return environment;
  }

  @Nullable
  public TestUnit getUnit() {
    return unit;
  }

  @Nullable
  public RecordingFilter getRecordingFilter() {
    return recordingFilter;
  }

  /** The values recorded while the scenario ran; null if nothing was recorded. */
  @Nullable
  public RecordedValues getRecordedValues() {
    return recordedValues;
  }

  public void setRecordedValues(@Nullable final RecordedValues recordedValues) {
    this.recordedValues = recordedValues;
  }

  /** The mocks of the scenario. */
  public MockContext getMockContext() {
    return mockContext;
  }

  /** The mocks of a scenario, with the invocations made on them. */
  public static final class MockContext {

    private final MockMethodInvocations invocations = new MockMethodInvocations();

    public MockMethodInvocations getMockMethodInvocations() {
      return invocations;
    }
  }

  /** Makes scenarios. */
  public static final class Builder {

    /** A scenario of the unit of a test in the environment, recording the filtered classes. */
    public TestScenario create(final TestEnvironment environment, final TestUnit unit,
        final TypeModel recordedType, final RecordingFilter recordingFilter) {
      return new TestScenario(environment, unit, recordingFilter);
    }
  }
}
