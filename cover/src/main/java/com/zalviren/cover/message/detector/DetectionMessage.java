/*
 * Base for detection messages that disables stack traces in trace logging.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.BaseMessage;

public abstract class DetectionMessage extends BaseMessage {

  @Override
  public boolean showTraceLogStackTrace() {
    return false;
  }
}
