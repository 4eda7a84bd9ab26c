/*
 * Renders a logged throwable's stack trace with the frames of class loading, Java reflection or
 * Diffblue code hidden, as StackTraceUtils decides. Logback's ThrowableProxyConverter drives the
 * layout and calls subjoinSTEPArray while rendering each throwable. This class replaces only the
 * frame listing and puts a line break before the whole trace.
 */
package com.zalviren.cover.logging;

import ch.qos.logback.classic.pattern.ThrowableProxyConverter;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Filters stacktraces of classloading & diffblue code out of the stacktrace to keep it clippy and
 * more readable.
 */
public class FilteringThrowableProxyConverter extends ThrowableProxyConverter {
  @Override
  protected String throwableProxyToString(IThrowableProxy throwableProxy) {
    // The leading line separator puts the trace on its own line below the log message.
    return System.lineSeparator() + super.throwableProxyToString(throwableProxy);
  }

  protected void subjoinSTEPArray(
      StringBuilder buf, int indentSpaceCount, IThrowableProxy iThrowableProxy) {
    buf.append(
        stackTraceToString(
            iThrowableProxy, StackTraceUtils.isClassLoaderOrJavaReflectionOrDiffblueCode()));

    // The separator is added only when a cause or suppressed throwable will be rendered after this
    // one, so a lone trace ends without it.
    if (iThrowableProxy.getCause() != null
        || (iThrowableProxy.getSuppressed() != null && iThrowableProxy.getSuppressed().length > 0)) {
      buf.append(System.lineSeparator());
    }
  }

  private static String stackTraceToString(
      IThrowableProxy throwableProxy, Predicate<StackTraceElement> isStackFrameToHide) {
    StackTraceElement[] stackTrace = getStackTrace(throwableProxy);
    List<Optional<StackTraceElement>> polishedStackTrace =
        StackTraceUtils.hideFrames(stackTrace, isStackFrameToHide);
    return StackTraceUtils.convertToString(polishedStackTrace);
  }

  private static StackTraceElement[] getStackTrace(IThrowableProxy throwableProxy) {
    return Arrays.stream(throwableProxy.getStackTraceElementProxyArray())
        .map(StackTraceElementProxy::getStackTraceElement)
        .toArray(StackTraceElement[]::new);
  }
}
