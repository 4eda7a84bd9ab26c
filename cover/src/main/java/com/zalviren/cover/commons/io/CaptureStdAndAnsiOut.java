/*
 * Extends the plain standard-stream capture so text written through the Jansi AnsiConsole streams
 * lands in the same line collections, under the same mutexes, as System.out and System.err. The
 * superclass constructor swaps the System streams first; this one then saves AnsiConsole's out and
 * err and replaces them by reflection. close undoes both layers and then closes the capturing
 * streams so their pending text is stored.
 */
package com.zalviren.cover.commons.io;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;

import org.fusesource.jansi.AnsiConsole;

public class CaptureStdAndAnsiOut extends OnlyCaptureOutput {

  private static final String ANSI_CONSOLE_OUTPUT_STREAM_FIELD = "out";
  private static final String ANSI_CONSOLE_ERROR_STREAM_FIELD = "err";

  private final PrintStream originalAnsiStdOut;
  private final PrintStream originalAnsiStdErr;

  private final PrintStream capturingAnsiOut;
  private final PrintStream capturingAnsiErr;

  /** Create IOCapture that monkeypatches independent streams for AnsiConsole calls. */
  public CaptureStdAndAnsiOut() {
    // Saved before any swap so close can put back exactly the streams that were active on entry.
    this.originalAnsiStdOut = AnsiConsole.out;
    this.originalAnsiStdErr = AnsiConsole.err;

    try {
      // We flush manually on newlines
      capturingAnsiOut = new PrintStream(
          new CapturingOutputStream(stdOutLines, stdOutMutex),
          false,
          Charset.defaultCharset().name());
      capturingAnsiErr = new PrintStream(
          new CapturingOutputStream(stdErrLines, stdErrMutex),
          false,
          Charset.defaultCharset().name());
    } catch (UnsupportedEncodingException e) {
      // If we encounter an unsupported default charset something has gone horribly wrong
      throw new BaseException(new UnexpectedMessage(
          String.format("Default charset %s should never be unsupported",
          Charset.defaultCharset().name()),
          e));
    }

    // The fields are replaced only after both capturing streams exist, so a charset failure above
    // leaves AnsiConsole untouched.
    switchAnsiConsoleStream(ANSI_CONSOLE_OUTPUT_STREAM_FIELD, capturingAnsiOut);
    switchAnsiConsoleStream(ANSI_CONSOLE_ERROR_STREAM_FIELD, capturingAnsiErr);
  }

  @Override
  public void close() {
    // The superclass restores System.out and System.err and closes its own capture streams before
    // the ANSI fields are reset.
    super.close();

    switchAnsiConsoleStream(ANSI_CONSOLE_OUTPUT_STREAM_FIELD, this.originalAnsiStdOut);
    switchAnsiConsoleStream(ANSI_CONSOLE_ERROR_STREAM_FIELD, this.originalAnsiStdErr);

    // Closing after the ANSI fields point back to the originals stores any unterminated text in
    // stdOutLines or stdErrLines.
    capturingAnsiOut.close();
    capturingAnsiErr.close();
  }

  /**
   * Looks up the static field on AnsiConsole, clears FINAL in the Field object's own modifiers so
   * Field.set accepts a static final target, and sets it with a null receiver; any reflective
   * failure is rethrown as IllegalStateException.
   */
  private static void switchAnsiConsoleStream(String fieldName, PrintStream newOut) {
    try {
      Field field = AnsiConsole.class.getDeclaredField(fieldName);
      field.setAccessible(true);

      Field modifiersField = getModifiersField();
      modifiersField.setAccessible(true);
      modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);

      field.set(null, newOut);
    } catch (IllegalAccessException
        | NoSuchFieldException
        | NoSuchMethodException
        | InvocationTargetException e) {
      // If there is an exceptions here something has gone horribly wrong
      throw new IllegalStateException(e);
    }
  }

  /**
   * Calls Class's private getDeclaredFields0 on Field.class to list Field's own declared fields
   * without the public lookup methods, and returns the one named modifiers; if none matches it
   * returns null and the caller's setAccessible throws NullPointerException.
   */
  private static Field getModifiersField()
      throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    //Java version independent get modifiers field
    Method getDeclaredFields0 = Class.class
        .getDeclaredMethod("getDeclaredFields0", boolean.class);
    getDeclaredFields0.setAccessible(true);

    Field[] fields = (Field[]) getDeclaredFields0.invoke(Field.class, false);
    Field modifiersField = null;
    for (Field each : fields) {
      if ("modifiers".equals(each.getName())) {
        modifiersField = each;
        break;
      }
    }
    return modifiersField;
  }

}
