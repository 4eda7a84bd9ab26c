package com.zalviren.cover.agent.coverage;

import com.zalviren.fuzztest.shared.CriticalSection;

/**
 * {@link CriticalSection} for temporarily recording coverage information, on close it will disable
 * recording unless it was already active before.
 */
public class ClassCoverageRecording implements CriticalSection {
  private boolean previouslyActivated;

  public ClassCoverageRecording(RecordingFilter recordingFilter) {
    // The prior state is captured before enabling, so a nested recording does not switch off an
    // outer one on close.
    this.previouslyActivated = CoverageRuntime.isActive();
    CoverageRuntime.enableCoverage(recordingFilter);
  }

  @Override
  public void close() {
    // Only the recording that turned coverage on turns it off.
    if (!previouslyActivated) {
      CoverageRuntime.disableCoverage();
    }
  }
}
