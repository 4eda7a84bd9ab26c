package com.zalviren.cover.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.CoreConstants;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Optional;

import org.fusesource.jansi.AnsiConsole;

/**
 * A console appender for printing an ASCII progress bar and output logs to stdout.
 *
 * <pre>
 * The progress bar is printed in-place on the current line, ending with a Carriage Return \r,
 * and is always filled out with trailing spaces. Other log events are written after blanking
 * the bar, which is then redrawn.
 *
 * To display the progress bar, the appender is given a single argument with the following
 * properties:
 * 1) The width of the bar.
 * 2) The total and current progress, from which the percentage is calculated.
 *
 * To turn off the progress bar, the appender should be given an input with enabled = false and all
 * other fields undefined.
 * </pre>
 */
public class ProgressBarAppender extends ConsoleAppender<ILoggingEvent> {

  /** The interval after which the bar is redrawn even if the percentage has not changed. */
  private static final int MAX_EVENT_INTERVAL_MS = 1000;

  /** Whether to display a progress bar, how wide, and the current progress. */
  private Optional<ProgressEvent> mostRecentProgressEvent = Optional.empty();

  /** This is set to the timestamp when {@link #mostRecentProgressEvent} is updated. */
  private long mostRecentProgressEventTimeStamp = 0;

  @Override
  public void start() {
    super.start();
    // Replaces the stream chosen by super.start() so that output goes through Jansi's console
    // wrapper. Stopping the appender (as a logback reset does) closes its stream, which must not
    // close the process's standard output under Jansi's stream.
    setOutputStream(new PrintStream(AnsiConsole.out) {
      @Override
      public void close() {
        flush();
      }
    });
  }

  @Override
  protected void append(ILoggingEvent event) {
    // An event whose only argument is a ProgressEvent is a bar update and is never logged as a
    // normal line.
    if (event.getArgumentArray() != null && event.getArgumentArray().length == 1 && event.getArgumentArray()[0] instanceof ProgressEvent) {
      ProgressEvent progressEvent = (ProgressEvent) event.getArgumentArray()[0];
      // A disabled event clears the state and writes a blank bar, which erases the current line.
      if (!progressEvent.isEnabled()) {
        mostRecentProgressEvent = Optional.empty();
        mostRecentProgressEventTimeStamp = 0;
        appendProgressBarEvent(createLoggingEvent(progressEvent.toString(), event));
      } else if (this.hasChangedSinceLastEvent(progressEvent)) {
        mostRecentProgressEvent = Optional.of(progressEvent);
        mostRecentProgressEventTimeStamp = event.getTimeStamp();
        appendProgressBarEvent(createLoggingEvent(progressEvent.toString(), event));
      }
    } else if (this.mostRecentProgressEvent.isPresent()) {
      // Blanking, logging and redrawing happen under one lock so that output from other threads
      // cannot land in between. The lock must be reentrant because the calls inside take it again.
      try {
        super.lock.lock();
        Optional<ProgressEvent> current = mostRecentProgressEvent;
        current.ifPresent(p -> appendProgressBarEvent(createLoggingEvent(p.toBlank(), event)));
        super.append(event);
        current.ifPresent(p -> appendProgressBarEvent(createLoggingEvent(p.toString(), event)));
      } finally {
        super.lock.unlock();
      }
    } else {
      super.append(event);
    }
  }

  private boolean hasChangedSinceLastEvent(ProgressEvent newProgressEvent) {
    if (!mostRecentProgressEvent.isPresent()) {
      return true; // Update any time it's changed from not being present to being present.
    }
    if (mostRecentProgressEvent.get().getPercentage() != newProgressEvent.getPercentage()) {
      return true; // Update if the percentage has changed.
    }
    // Otherwise only redraw once the interval since the last update has elapsed.
    if (mostRecentProgressEventTimeStamp + MAX_EVENT_INTERVAL_MS
      < System.currentTimeMillis()) {
      return true;
    }
    return false;
  }

  private void appendProgressBarEvent(ILoggingEvent event) {
    try {
      // Relies on the encoder ending every event with the line separator. Those bytes are cut so
      // the bar stays on one line and ends at its '\r'.
      byte[] output = super.getEncoder().encode(event);
      super.lock.lock();
      try {
        super
            .getOutputStream()
            // The encoder adds a line separator - we don't want this since we're printing in-place.
            .write(output, 0, output.length - CoreConstants.LINE_SEPARATOR_LEN);
        super.getOutputStream().flush();
      } finally {
        super.lock.unlock();
      }
    } catch (IOException e) {
      // If we fail to output the progress event there's nothing to do
    }
  }

  /**
   * The new event carries no arguments, so append never mistakes it for a progress update. Its
   * level is always INFO.
   */
  static ILoggingEvent createLoggingEvent(String message, ILoggingEvent oldEvent) {
    LoggingEvent barEvent = new LoggingEvent();
    barEvent.setTimeStamp(oldEvent.getTimeStamp());
    barEvent.setLoggerName(oldEvent.getLoggerName());
    barEvent.setLevel(ch.qos.logback.classic.Level.INFO);
    barEvent.setMessage(message);
    return barEvent;
  }
}
