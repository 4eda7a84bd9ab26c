/*
 * Turns each logback event into bytes by splitting its formatted message into lines and putting a
 * prefix before each one. The start method builds two pattern layouts from the configured prefix
 * patterns, so the setters only take effect if called before start. The encode method then uses
 * the first layout for line one and the second for every later line. Headers and footers are
 * empty.
 */
package com.zalviren.cover.logging;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.CoreConstants;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.encoder.EncoderBase;

import java.nio.charset.Charset;

/**
 * Encodes each line of a message with a prefix: one pattern for the first line and another for
 * the following lines.
 */
public class MultiLinePrefixEncoder extends EncoderBase<ILoggingEvent> {
  private Layout<ILoggingEvent> firstLineLayout;
  private Layout<ILoggingEvent> nextLinesLayout;
  private String prefixLine1 = "";
  private String prefixLineN = "";
  private Charset charset;

  @Override
  public void start() {
    PatternLayout patternLayout = new PatternLayout();
    patternLayout.setContext(context);
    // A prefix that was never set stays the empty string, so the line gets no prefix.
    patternLayout.setPattern(prefixLine1);
    patternLayout.setOutputPatternAsHeader(false);
    patternLayout.start();
    firstLineLayout = patternLayout;
    patternLayout = new PatternLayout();
    patternLayout.setContext(context);
    patternLayout.setPattern(prefixLineN);
    patternLayout.setOutputPatternAsHeader(false);
    patternLayout.start();
    nextLinesLayout = patternLayout;
    super.start();
  }

  @Override
  public byte[] headerBytes() {
    return new byte[0];
  }

  @Override
  public byte[] footerBytes() {
    return new byte[0];
  }

  public void setPrefixLine1(String prefixLine1) {
    this.prefixLine1 = prefixLine1;
  }

  public void setPrefixLineN(String prefixLineN) {
    this.prefixLineN = prefixLineN;
  }

  public void setCharset(Charset charset) {
    this.charset = charset;
  }

  @Override
  public byte[] encode(ILoggingEvent event) {
    String prefix = firstLineLayout.doLayout(event);
    StringBuilder buf = new StringBuilder();
    // Splits on LF or CRLF and drops trailing empty strings, so "a\nb\n" gives two lines, each
    // ended with the platform separator; an empty message gives one prefixed empty line.
    String[] lines = event.getFormattedMessage().split("\\r?\\n");
    for (int i = 0; i < lines.length; i++) {
      // switch to second pattern after first line
      if (i == 1) {
        // Evaluated once, then reused for lines two onward.
        prefix = nextLinesLayout.doLayout(event);
      }
      buf.append(prefix).append(lines[i]).append(CoreConstants.LINE_SEPARATOR);
    }
    String result = buf.toString();
    // With no configured charset, the JVM default charset is used.
    if (charset == null) {
      return result.getBytes(Charset.defaultCharset());
    }
    return result.getBytes(charset);
  }

}
