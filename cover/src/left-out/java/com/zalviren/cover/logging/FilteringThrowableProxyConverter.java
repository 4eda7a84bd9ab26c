package com.zalviren.cover.logging;

import ch.qos.logback.classic.pattern.ThrowableProxyConverter;
import ch.qos.logback.classic.spi.IThrowableProxy;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Hides unhelpful stack frames from exception stack traces.
 */
public class FilteringThrowableProxyConverter extends ThrowableProxyConverter {

  /**
   * {@inheritDoc}
   * <p>
   * Prefixes the stack trace with a line separator.
   */
  @Override
  protected String throwableProxyToString(IThrowableProxy ithrowable) {
    // The leading separator moves the trace onto its own line below the message text.
    return System.lineSeparator() + super.throwableProxyToString(ithrowable);
  }

  /**
   * {@inheritDoc}
   * <p>
   * Adds a line separator below the stack trace when a cause or suppressed exceptions follow.
   */
  @Override
  protected void subjoinSTEPArray(StringBuilder buf, int indentLevel, IThrowableProxy tp) {
    // This replaces the inherited frame listing: proxies are unwrapped to plain frames so
    // StackTraceFormatter can filter and format them.
    Predicate<StackTraceElement> filter = StackTraceFormatter.defaultFilter();
    StackTraceElement[] javaStackTrace =
        Arrays.stream(tp.getStackTraceElementProxyArray()).map(e -> e.getStackTraceElement())
            .toArray(StackTraceElement[]::new);
    List<StackTraceElement> frames = StackTraceFormatter.filterFrames(javaStackTrace, filter);
    buf.append(StackTraceFormatter.format(frames));

    // Separate the stack trace of the chained exception from the rest of the message, where blank
    // lines are added automatically.
    if (tp.getCause() != null || tp.getSuppressed() != null && tp.getSuppressed().length > 0) {
      buf.append(System.lineSeparator());
    }
  }
}
