/*
 * Logback filter that denies an event only when it carries exactly one argument and that argument
 * is a SuppressibleArgument. Every other event, including null or argument-free ones, gets
 * NEUTRAL, so later filters decide.
 */
package com.zalviren.cover.logging.filter;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import com.zalviren.cover.logging.SuppressibleArgument;

public final class SingleArgumentDenyFilter extends Filter {
  @Override
  public FilterReply decide(Object aEvent) {
    ILoggingEvent event;
    if ((event = (ILoggingEvent) aEvent) == null
        || event.getArgumentArray() == null
        || event.getArgumentArray().length != 1
        || !(event.getArgumentArray()[0] instanceof SuppressibleArgument)) {
      return FilterReply.NEUTRAL;
    }
    return FilterReply.DENY;
  }
}
