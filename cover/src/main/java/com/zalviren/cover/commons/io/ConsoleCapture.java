package com.zalviren.cover.commons.io;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a capture of stdout and stderr. Lines written to stdout and stderr will be merged in the order
 * that they're written to the output stream.
 */
public class ConsoleCapture implements IoCapture {

  static {
    // Initialises the logging setup before this class is used.
    LoggerFactory.getLogger(ConsoleCapture.class);
  }

  /**
   * Captured lines, each prefixed with the name of the stream it was written to.
   */
  private final List<String> captured;

  private final PrintStream originalOut;
  private final PrintStream originalErr;
  private final LineCollector out = new LineCollector("out");
  private final LineCollector err = new LineCollector("err");

  public ConsoleCapture() {
    this.captured = new ArrayList<>();
    originalOut = System.out;
    originalErr = System.err;

    try {
      System.setOut(new PrintStream(out, false, Charset.defaultCharset().name()));
      System.setErr(new PrintStream(err, false, Charset.defaultCharset().name()));
    } catch (UnsupportedEncodingException e) {
      // Should never happen, we're using the platform default encoding
      throw new BaseException(new UnexpectedMessage(
        String.format("Default charset %s should never be unsupported", Charset.defaultCharset().name()), e));
    }
  }

  public void close() {
    out.close();
    err.close();
    System.setOut(originalOut);
    System.setErr(originalErr);
  }

  private final class LineCollector extends OutputStream {
    /**
     * Temporary buffer between newlines.
     */
    private final ByteArrayOutputStream buffer;
    private final String prefix;

    public LineCollector(String prefix) {
      this.prefix = prefix;
      this.buffer = new ByteArrayOutputStream();
    }

    @Override
    public void write(int i) {
      if (i == '\n') {
        try {
          ConsoleCapture.this.captured.add(prefix + " " + buffer.toString(Charset.defaultCharset().name()));
        } catch (UnsupportedEncodingException e) {
          // Should never happen, we're using the platform default encoding
          throw new BaseException(new UnexpectedMessage(
            String.format("Default charset %s should never be unsupported", Charset.defaultCharset().name()), e));
        }
        buffer.reset();
      } else if (i != '\r') {
        // We ignore carriage returns, assuming they're part of a \r\n
        buffer.write(i);
      }
    }

    /**
     * Captures a last line that has no newline.
     */
    @Override
    public void close() {
      if (buffer.size() > 0) {
        write('\n');
      }
    }
  }
}
