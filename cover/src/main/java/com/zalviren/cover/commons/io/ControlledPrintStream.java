/*
 * Wraps a PrintStream so output can be switched off and on at runtime: every write, print,
 * println, printf, format and append override, plus flush, first checks outputEnabled and either
 * delegates to PrintStream, which forwards bytes to the wrapped stream, or drops the call. Methods
 * that return a stream return this in both cases. close is never forwarded, so the wrapped stream
 * stays open and output can always be re-enabled.
 */
package com.zalviren.cover.commons.io;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.utils.SuppressFBWarnings;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * Whenever this is wrapped around a print stream, it will only print when it's told to.
 */
public class ControlledPrintStream extends PrintStream {
  private static final Logger logger = LoggerFactory.getLogger(ControlledPrintStream.class);
  /**
   * volatile lets a toggle made on one thread be seen by writers on any other without locking; the
   * check and the write are not atomic, so a call already past its check when output is disabled
   * still completes. Starts true, so a new wrapper prints until disabled.
   */
  private volatile boolean outputEnabled = true;

  public void enableOutput() {
    this.outputEnabled = true;
  }

  public void disableOutput() {
    this.outputEnabled = false;
  }

  public boolean isOutputEnabled() {
    return this.outputEnabled;
  }

  /**
   * Creates a controlled print stream.
   *
   * @param savedStream the stream to write output to when output is enabled
   */
  @SuppressFBWarnings(values = "DM_DEFAULT_ENCODING", reason = "Encoding is irrelevant here since "
      + "we delegate to another PrintStream")
  public ControlledPrintStream(PrintStream savedStream) {
      // savedStream becomes the underlying byte sink, so calls that pass the check reach it as
      // bytes already encoded by this wrapper.
      super(savedStream);
  }

  /**
   * While disabled, flush does not reach the wrapped stream, so bytes it already buffers stay
   * there until a flush made with output enabled.
   */
  @Override
  public void flush() {
    if (this.outputEnabled) {
      super.flush();
    }
  }

  /**
   * Only logs a warning, on every call; the wrapped stream stays open because super.close is never
   * called.
   */
  @Override
  public void close() {
    // the 'controlled' PrintStream always has the potential to be re-enabled
    // as such, this is implicitly considered 'still open', and thus all we should do is *not*
    // delegate the call. This does mean you can never close the stream, but that is also not
    // useful in reality.
    logger.warn("User code tried to close stdout, ignoring silently");
  }

  /**
   * Lowest-level byte write; gating it too catches output that callers or the base class route
   * straight to write instead of through print.
   */
  @Override
  public void write(int b) {
    if (this.outputEnabled) {
      super.write(b);
    }
  }

  @Override
  public void write(byte[] buf, int off, int len) {
    if (this.outputEnabled) {
      super.write(buf, off, len);
    }
  }

  @Override
  public void print(boolean b) {
    if (this.outputEnabled) {
      super.print(b);
    }
  }

  @Override
  public void print(char c) {
    if (this.outputEnabled) {
      super.print(c);
    }
  }

  @Override
  public void print(int i) {
    if (this.outputEnabled) {
      super.print(i);
    }
  }

  @Override
  public void print(long l) {
    if (this.outputEnabled) {
      super.print(l);
    }
  }

  @Override
  public void print(float f) {
    if (this.outputEnabled) {
      super.print(f);
    }
  }

  @Override
  public void print(double d) {
    if (this.outputEnabled) {
      super.print(d);
    }
  }

  @Override
  public void print(char[] s) {
    if (this.outputEnabled) {
      super.print(s);
    }
  }

  @Override
  public void print(String s) {
    if (this.outputEnabled) {
      super.print(s);
    }
  }

  /**
   * Checking before delegating means obj.toString is not even called while output is disabled.
   */
  @Override
  public void print(Object obj) {
    if (this.outputEnabled) {
      super.print(obj);
    }
  }

  /**
   * Each println overload is gated as a whole, so text and its line separator are dropped or
   * written together.
   */
  @Override
  public void println() {
    if (this.outputEnabled) {
      super.println();
    }
  }

  @Override
  public void println(boolean x) {
    if (this.outputEnabled) {
      super.println(x);
    }
  }

  @Override
  public void println(char x) {
    if (this.outputEnabled) {
      super.println(x);
    }
  }

  @Override
  public void println(int x) {
    if (this.outputEnabled) {
      super.println(x);
    }
  }

  @Override
  public void println(long x) {
    if (this.outputEnabled) {
      super.println(x);
    }
  }

  @Override
  public void println(float x) {
    if (this.outputEnabled) {
      super.println(x);
    }
  }

  @Override
  public void println(double x) {
    if (this.outputEnabled) {
      super.println(x);
    }
  }

  @Override
  public void println(char[] x) {
    if (this.outputEnabled) {
      super.println(x);
    }
  }

  @Override
  public void println(String x) {
    if (this.outputEnabled) {
      super.println(x);
    }
  }

  @Override
  public void println(Object x) {
    if (this.outputEnabled) {
      super.println(x);
    }
  }

  /**
   * Returning this rather than a delegate's result keeps chained calls on this wrapper, so they
   * stay gated too.
   */
  @Override
  public PrintStream printf(String format, Object... args) {
    if (this.outputEnabled) {
      return super.printf(format, args);
    }
    return this;
  }

  @Override
  public PrintStream printf(Locale l, String format, Object... args) {
    if (this.outputEnabled) {
      return super.printf(l, format, args);
    }
    return this;
  }

  @Override
  public PrintStream format(String format, Object... args) {
    if (this.outputEnabled) {
      return super.format(format, args);
    }
    return this;
  }

  @Override
  public PrintStream format(Locale l, String format, Object... args) {
    if (this.outputEnabled) {
      return super.format(l, format, args);
    }
    return this;
  }

  @Override
  public PrintStream append(CharSequence csq) {
    if (this.outputEnabled) {
      return super.append(csq);
    }
    return this;
  }

  @Override
  public PrintStream append(CharSequence csq, int start, int end) {
    if (this.outputEnabled) {
      return super.append(csq, start, end);
    }
    return this;
  }

  @Override
  public PrintStream append(char c) {
    if (this.outputEnabled) {
      return super.append(c);
    }
    return this;
  }

  /**
   * Gated like the other write overloads, so a whole array written at once is dropped while output
   * is disabled.
   */
  @Override
  public void write(byte[] b) throws IOException {
    if (this.outputEnabled) {
      super.write(b);
    }
  }
}
