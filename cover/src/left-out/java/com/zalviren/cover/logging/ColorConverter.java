/*
 * Chooses an ANSI foreground color code for each logback event from its level, so colored patterns
 * highlight errors, warnings and info.
 */
package com.zalviren.cover.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.pattern.color.ForegroundCompositeConverterBase;

public class ColorConverter extends ForegroundCompositeConverterBase<ILoggingEvent> {

  @Override
  protected String getForegroundColorCode(ILoggingEvent event) {
     // TRACE, DEBUG and any other level get code 39, the terminal's default foreground.
     switch (event.getLevel().toInt()) {
      case Level.ERROR_INT: return "1;31"; // bright red (bold)
      case Level.WARN_INT:  return "1;33"; // bright yellow (bold)
      case Level.INFO_INT:  return "1;34"; // bright blue (bold)
      default:              return "39"; // do not change
    }
  }

}
