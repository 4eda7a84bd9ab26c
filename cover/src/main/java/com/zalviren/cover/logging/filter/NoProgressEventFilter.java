/*
 * Denies any event whose only argument is a ProgressEvent. Otherwise it stays neutral, so later
 * filters and the appender still decide.
 */
package com.zalviren.cover.logging.filter;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import com.zalviren.cover.logging.ProgressEvent;

/**
 * Don't write any {@link ProgressEvent}s to the logs.
 */
public class NoProgressEventFilter extends Filter<ILoggingEvent> {

  @Override
  public FilterReply decide(ILoggingEvent event) {
    // An event with two or more arguments passes even if one of them is a ProgressEvent.
    if (event != null
        && event.getArgumentArray() != null && event.getArgumentArray().length == 1
        && event.getArgumentArray()[0] instanceof ProgressEvent) {
      return FilterReply.DENY;
    }
    return FilterReply.NEUTRAL;
  }

}
