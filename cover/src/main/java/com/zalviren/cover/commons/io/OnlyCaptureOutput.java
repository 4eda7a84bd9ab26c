package com.zalviren.cover.commons.io;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Only the most basic version of user code Standard IO Capture, nothing special, no alterations.
 *
 */
public class OnlyCaptureOutput implements UserCodeIOCapture {

  protected static final Object stdOutMutex = new Object();
  protected static final Object stdErrMutex = new Object();

  protected final PrintStream originalStdOut;
  protected final PrintStream originalStdErr;

  protected final PrintStream capturingStdOut;
  protected final PrintStream capturingStdErr;

  protected final Collection<String> stdOutLines = new ArrayList<>();
  protected final Collection<String> stdErrLines = new ArrayList<>();

  /** Create IO capture that only saves and does not combine output. */
  public OnlyCaptureOutput() {
    super();

    this.originalStdOut = System.out;
    this.originalStdErr = System.err;

    try {
      // We flush manually on newlines to avoid automatic flushing on every method call
      this.capturingStdOut = new PrintStream(new CapturingOutputStream(stdOutLines, stdOutMutex),
          false,
          Charset.defaultCharset().name());
      this.capturingStdErr = new PrintStream(new CapturingOutputStream(stdErrLines, stdErrMutex),
          false,
          Charset.defaultCharset().name());
    } catch (UnsupportedEncodingException e) {
      // If we encounter an unsupported default charset something has gone horribly wrong
      throw new BaseException(new UnexpectedMessage(
          String.format("Default charset %s should never be unsupported",
          Charset.defaultCharset().name()),
          e));
    }

    System.setOut(this.capturingStdOut);
    System.setErr(this.capturingStdErr);
  }

  @Override
  public Collection<String> getStdOutLines() {
    synchronized (stdOutMutex) {
      return new ArrayList<>(stdOutLines);
    }
  }

  @Override
  public synchronized Collection<String> getStdErrLines() {
    synchronized (stdErrMutex) {
      return new ArrayList<>(stdErrLines);
    }
  }

  @Override
  public synchronized String getStdOut() {
    synchronized (stdOutMutex) {
      return stdOutLines.stream().collect(Collectors.joining(System.lineSeparator()));
    }
  }

  @Override
  public synchronized String getStdErr() {
    synchronized (stdErrMutex) {
      return stdErrLines.stream().collect(Collectors.joining(System.lineSeparator()));
    }
  }

  /**
   * Tear down standard IO capture. Restores IO to the original streams and closes the
   * intermediate streams, storing any pending partial line.
   */
  public void close() {
    System.setOut(this.originalStdOut);
    System.setErr(this.originalStdErr);

    capturingStdOut.close();
    capturingStdErr.close();
  }

  /**
   * An output stream that stores written characters as lines in a shared collection.
   * Implementations are expected to hook this by calling
   * {@link System#setOut(PrintStream)} and {@link System#setErr(PrintStream)}.
   */
  protected static class CapturingOutputStream extends OutputStream {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final Collection<String> lines;
    private final Object mutex;

    public CapturingOutputStream(Collection<String> lineStore, Object mutex) {
      this.lines = lineStore;
      this.mutex = mutex;
    }

    private void flushBuffer() throws UnsupportedEncodingException {
      synchronized (mutex) {
        lines.add(buffer.toString(Charset.defaultCharset().name()));
      }
      buffer.reset();
    }

    @Override
    public void flush() {
      // Do nothing, newlines flushed.
    }

    @Override
    public void close() throws UnsupportedEncodingException {
      flushBuffer();
    }

    @Override
    public void write(int b) throws UnsupportedEncodingException {
      if (b == '\n') {
        flushBuffer();
      } else {
        if (b != '\r') { // Treat \r\n the same as \n
          buffer.write(b);
        }
      }
    }
  }
}
