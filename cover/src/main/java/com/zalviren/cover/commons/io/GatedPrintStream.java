package com.zalviren.cover.commons.io;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.utils.SuppressFBWarnings;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * A stream that we send stdout and stderr to. At any time, one may disable this
 * stream by disabling it so that prints (well, any operations really) are ignored.
 */
@SuppressWarnings("checkstyle:DesignForExtension")
public class GatedPrintStream extends PrintStream {

  private static final Logger log = LoggerFactory.getLogger(GatedPrintStream.class);

  /**
   * Indicates whether the stream is enabled.
   */
  private volatile boolean enabled;

  /**
   * Creates a new stream that forwards all messages to the given stream as long
   * as the stream is enabled.
   *
   * @param out Stream to forward to.
   */
  @SuppressFBWarnings(values = "DM_DEFAULT_ENCODING",
      reason = "Encoding is irrelevant here since we delegate to another PrintStream")
  public GatedPrintStream(final PrintStream out) {
    super(out);
    this.enabled = true;
  }

  /**
   * Enables the stream: future messages passed to it will be sent to the destination stream.
   */
  public final void enable() {
    this.enabled = true;
  }

  /**
   * Disables the stream: future messages passed to it will be ignored.
   */
  public final void disable() {
    this.enabled = false;
  }

  /**
   * Returns whether or not the stream is enabled.
   *
   * @return {@code true} iff enabled.
   */
  public final boolean isEnabled() {
    return this.enabled;
  }

  @Override
  public void flush() {
    if (this.enabled) {
      super.flush();
    }
  }

  /**
   * Closing is not forwarded: this only logs a warning and otherwise does nothing.
   */
  @Override
  public void close() {
    log.warn("User code tried to close stdout, ignoring silently");
  }

  @Override
  public void write(int b) {
    if (this.enabled) {
      super.write(b);
    }
  }

  @Override
  public void write(byte[] buf, int off, int len) {
    if (this.enabled) {
      super.write(buf, off, len);
    }
  }

  @Override
  public void print(boolean b) {
    if (this.enabled) {
      super.print(b);
    }
  }

  @Override
  public void print(char c) {
    if (this.enabled) {
      super.print(c);
    }
  }

  @Override
  public void print(int i) {
    if (this.enabled) {
      super.print(i);
    }
  }

  @Override
  public void print(long l) {
    if (this.enabled) {
      super.print(l);
    }
  }

  @Override
  public void print(float f) {
    if (this.enabled) {
      super.print(f);
    }
  }

  @Override
  public void print(double d) {
    if (this.enabled) {
      super.print(d);
    }
  }

  @Override
  public void print(char[] s) {
    if (this.enabled) {
      super.print(s);
    }
  }

  @Override
  public void print(String s) {
    if (this.enabled) {
      super.print(s);
    }
  }

  @Override
  public void print(Object obj) {
    if (this.enabled) {
      super.print(obj);
    }
  }

  @Override
  public void println() {
    if (this.enabled) {
      super.println();
    }
  }

  @Override
  public void println(boolean x) {
    if (this.enabled) {
      super.println(x);
    }
  }

  @Override
  public void println(char x) {
    if (this.enabled) {
      super.println(x);
    }
  }

  @Override
  public void println(int x) {
    if (this.enabled) {
      super.println(x);
    }
  }

  @Override
  public void println(long x) {
    if (this.enabled) {
      super.println(x);
    }
  }

  @Override
  public void println(float x) {
    if (this.enabled) {
      super.println(x);
    }
  }

  @Override
  public void println(double x) {
    if (this.enabled) {
      super.println(x);
    }
  }

  @Override
  public void println(char[] x) {
    if (this.enabled) {
      super.println(x);
    }
  }

  @Override
  public void println(String x) {
    if (this.enabled) {
      super.println(x);
    }
  }

  @Override
  public void println(Object x) {
    if (this.enabled) {
      super.println(x);
    }
  }

  @Override
  public PrintStream printf(String format, Object... args) {
    if (this.enabled) {
      return super.printf(format, args);
    } else {
      return this;
    }
  }

  @Override
  public PrintStream printf(Locale l, String format, Object... args) {
    if (this.enabled) {
      return super.printf(l, format, args);
    } else {
      return this;
    }
  }

  @Override
  public PrintStream format(String format, Object... args) {
    if (this.enabled) {
      return super.format(format, args);
    } else {
      return this;
    }
  }

  @Override
  public PrintStream format(Locale l, String format, Object... args) {
    if (this.enabled) {
      return super.format(l, format, args);
    } else {
      return this;
    }
  }

  @Override
  public PrintStream append(CharSequence csq) {
    if (this.enabled) {
      return super.append(csq);
    } else {
      return this;
    }
  }

  @Override
  public PrintStream append(CharSequence csq, int start, int end) {
    if (this.enabled) {
      return super.append(csq, start, end);
    } else {
      return this;
    }
  }

  @Override
  public PrintStream append(char c) {
    if (this.enabled) {
      return super.append(c);
    } else {
      return this;
    }
  }

  @Override
  public void write(byte[] buf) throws IOException {
    if (this.enabled) {
      super.write(buf);
    }
  }
}
