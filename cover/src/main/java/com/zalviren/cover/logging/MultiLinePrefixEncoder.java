package com.zalviren.cover.logging;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.CoreConstants;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.encoder.EncoderBase;

import java.nio.charset.Charset;

/**
 * Attach a prefix to the first line and another prefix to the subsequent lines of each message.
 * We only allow single prefixes, there is little point in many formatted prefixes in this
 * situation.
 */
public class MultiLinePrefixEncoder extends EncoderBase<ILoggingEvent> {

  private Layout<ILoggingEvent> prefixLine1Layout;

  private Layout<ILoggingEvent> prefixLineNLayout;

  private String prefixLine1 = "";

  private String prefixLineN = "";

  private Charset charset;

  /**
   * The prefix patterns are compiled here, so setters called after start have no effect. Calling
   * encode before start fails on the null layouts.
   */
  @Override
  public void start() {
    final PatternLayout prefixLine1Layout = new PatternLayout();
    prefixLine1Layout.setContext(context);
    prefixLine1Layout.setPattern(this.prefixLine1);
    // Keeps the layout from writing its pattern as a file header.
    prefixLine1Layout.setOutputPatternAsHeader(false);
    prefixLine1Layout.start();
    this.prefixLine1Layout = prefixLine1Layout;

    final PatternLayout prefixLineNLayout = new PatternLayout();
    prefixLineNLayout.setContext(context);
    prefixLineNLayout.setPattern(this.prefixLineN);
    prefixLineNLayout.setOutputPatternAsHeader(false);
    prefixLineNLayout.start();
    this.prefixLineNLayout = prefixLineNLayout;

    super.start();
  }

  @Override
  public byte[] headerBytes() {
    return new byte[0];
  }

  /**
   * Writes only the formatted message, so any throwable attached to the event is not output. With
   * prefixes "P1 " and "PN ", "a\nb\r\nc" gives "P1 a", "PN b" and "PN c", each ending with the
   * platform separator.
   */
  @Override
  public byte[] encode(ILoggingEvent event) {
    // The prefix we are currently writing
    String activePrefix = this.prefixLine1Layout.doLayout(event);
    StringBuilder buffer = new StringBuilder();
    // Natural matching of line endings
    String[] lines = event.getFormattedMessage().split("\\r?\\n");
    // String.split drops trailing empty strings, so trailing line breaks vanish and a message made
    // only of line breaks writes nothing. An empty message still gives one prefixed line.
    for (int iter = 0; iter < lines.length; iter++) {
      if (iter == 1) {
        // Update the prefix we will apply to all subsequent lines
        activePrefix = this.prefixLineNLayout.doLayout(event);
      }
      buffer
          .append(activePrefix)
          .append(lines[iter])
          .append(CoreConstants.LINE_SEPARATOR);
    }
    return encode(buffer.toString());
  }

  @Override
  public byte[] footerBytes() {
    return new byte[0];
  }

  /**
   * Perform any encoding needed to unwrap the string into bytes.
   *
   * @param i the string to convert
   * @return the encoded bytes
   */
  private byte[] encode(String text) {
    // If there is no charset specified on the encoder then
    // default to the system charset from the JVM
    if (charset == null) {
      return text.getBytes(Charset.defaultCharset());
    } else {
      return text.getBytes(charset);
    }
  }

  public String getPrefixLine1() {
    return prefixLine1;
  }

  public void setPrefixLine1(String prefixLine1) {
    this.prefixLine1 = prefixLine1;
  }

  public String getPrefixLineN() {
    return prefixLineN;
  }

  public void setPrefixLineN(String prefixLineN) {
    this.prefixLineN = prefixLineN;
  }

  public Charset getCharset() {
    return charset;
  }

  public void setCharset(Charset charset) {
    this.charset = charset;
  }
}
