package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.BaseMessage;

/** Messages used in the detection phase. */
public abstract class DetectionMessage extends BaseMessage {

  /**
   * Detection messages never show a stack trace in the trace log, whatever BaseMessage defaults
   * to.
   */
  @Override
  public boolean showTraceLogStackTrace() {
    return false;
  }
}
