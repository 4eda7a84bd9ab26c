/*
 * Picks the ANSI foreground colour code for each logback event from its level, which the logback
 * base class wraps around the converted text.
 */
package com.zalviren.cover.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.pattern.color.ForegroundCompositeConverterBase;

/**
 * Adds colour to the message content.
 */
public class ColorConverter extends ForegroundCompositeConverterBase<ILoggingEvent> {
  @Override
  protected String getForegroundColorCode(ILoggingEvent iLoggingEvent) {
    return getFGColour(iLoggingEvent.getLevel());
  }

  public String getFGColour(Level level) {
    String bright = "1;";
    String red = "31";
    String yellow = "33";
    String blue = "34";
    switch (level.toInt()) {
      case Level.INFO_INT -> {
        return bright + blue;
      }
      case Level.WARN_INT -> {
        return bright + yellow;
      }
      case Level.ERROR_INT -> {
        return bright + red;
      }
      // Levels other than INFO, WARN and ERROR, such as DEBUG and TRACE, get 39, the terminal's
      // default foreground colour.
      default -> {
        return "39";
      }
    }
  }
}
