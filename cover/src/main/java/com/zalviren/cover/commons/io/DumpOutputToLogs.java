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
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Capture the result of User Code Standard IO operations as lines labelled with the stream they
 * were written to.
 */
public class DumpOutputToLogs implements UserCodeIOCapture {

  private static final Logger logger = LoggerFactory.getLogger(DumpOutputToLogs.class);

  private static final String STD_OUT_LINE_PREFIX = "out";
  private static final String STD_ERR_LINE_PREFIX = "err";

  private final List<String> lines = new ArrayList<>();
  private final PrintStream out = System.out;
  private final PrintStream err = System.err;
  private final CapturingOutputStream capturingOut = new CapturingOutputStream(STD_OUT_LINE_PREFIX);
  private final CapturingOutputStream capturingErr = new CapturingOutputStream(STD_ERR_LINE_PREFIX);

  /** Create IO capture that stores output and error lines together, each with its label. */
  public DumpOutputToLogs() {
    try {
      System.setOut(
          new PrintStream(
              capturingOut,
              false, Charset.defaultCharset().name()));
      System.setErr(
          new PrintStream(
              capturingErr,
              false, Charset.defaultCharset().name()));
    } catch (UnsupportedEncodingException e) {
      // If we encounter an unsupported default charset something has gone horribly wrong
      throw new BaseException(new UnexpectedMessage(
          String.format("Default charset %s should never be unsupported",
              Charset.defaultCharset().name()),
          e));
    }
  }

  @Override
  public Collection<String> getStdOutLines() {
    return lines.stream().filter(s -> s.startsWith(STD_OUT_LINE_PREFIX)).collect(Collectors.toList());
  }

  @Override
  public Collection<String> getStdErrLines() {
    return lines.stream().filter(s -> s.startsWith(STD_ERR_LINE_PREFIX)).collect(Collectors.toList());
  }

  @Override
  public String getStdOut() {
    return lines.stream().filter(s -> s.startsWith(STD_OUT_LINE_PREFIX))
        .collect(Collectors.joining(System.lineSeparator()));
  }

  @Override
  public String getStdErr() {
    return lines.stream().filter(s -> s.startsWith(STD_ERR_LINE_PREFIX))
        .collect(Collectors.joining(System.lineSeparator()));
  }

  public void close() {
    capturingOut.close();
    capturingErr.close();
    System.setOut(out);
    System.setErr(err);
  }

  private class CapturingOutputStream extends OutputStream {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final String label;

    public CapturingOutputStream(String label) {
      this.label = label;
    }

    @Override
    public void write(int b) {
      if (b == '\n') {
        try {
          lines.add(label + " " + buffer.toString(Charset.defaultCharset().name()));
        } catch (UnsupportedEncodingException e) {
          // If we encounter an unsupported default charset something has gone horribly wrong
          throw new BaseException(new UnexpectedMessage(
              String.format("Default charset %s should never be unsupported",
                  Charset.defaultCharset().name()),
              e));
        }
        buffer.reset();
      } else {
        if (b != '\r') { // Treat \r\n the same as \n
          buffer.write(b);
        }
      }
    }

    /**
     * Stores a last line that has no newline.
     */
    @Override
    public void close() {
      if (buffer.size() > 0) {
        write('\n');
      }
    }
  }
}
