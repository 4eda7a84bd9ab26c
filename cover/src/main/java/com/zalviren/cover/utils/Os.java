package com.zalviren.cover.utils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum Os {
  WINDOWS {
    @Override
    public ProcessBuilder rawProcessBuilder(List<String> args) {
      return new ProcessBuilder(
          args.stream().map(arg -> Os.escapeArgumentForWindows(arg)).collect(Collectors.toList()));
    }

    @Override
    public ProcessBuilder shellCommandProcessBuilder(String... args) {
      // Prepends cmd /c and passes every element through escapeCmdArg. For example, -v becomes
      // "-v".
      return new ProcessBuilder(
          Stream.of(new String[][] {new String[] {"cmd", "/c"}, args})
              .flatMap(Stream::of)
              .map(arg -> Os.escapeCmdArg(arg))
              .toArray(String[]::new));
    }

    @Override
    public ProcessBuilder shellCommandProcessBuilderFrom(String command) {
      // The whole command goes to cmd.exe as one unescaped argument.
      return new ProcessBuilder(Arrays.asList("cmd.exe", "/c", command));
    }

    @Override
    public List<String> getExecutableExtensions() {
      return Collections.unmodifiableList(Arrays.asList(".bat", ".cmd", ".exe"));
    }

    @Override
    public Path getNullDevicePath() {
      return Paths.get("NUL");
    }
  },
  NIX {
    @Override
    public ProcessBuilder rawProcessBuilder(List<String> args) {
      return new ProcessBuilder(args);
    }

    @Override
    public ProcessBuilder shellCommandProcessBuilder(String... args) {
      return new ProcessBuilder(args);
    }

    @Override
    public ProcessBuilder shellCommandProcessBuilderFrom(String command) {
      // bash is located through PATH by env, and the command string is interpreted by bash
      // unchanged.
      return new ProcessBuilder(Arrays.asList("/usr/bin/env", "bash", "-c", command));
    }

    @Override
    public List<String> getExecutableExtensions() {
      // A single empty extension lets callers try the bare executable name.
      return Collections.singletonList("");
    }

    @Override
    public Path getNullDevicePath() {
      return Paths.get("/dev/null");
    }
  };

  private static String escapeCmdArg(String arg) {
    // CMD may misread arguments starting with a dash, so those are wrapped in quotes.
    return arg.startsWith("-") ? ('"' + arg + '"') : arg;
  }

  /**
   * Escapes an argument so that it can be passed to a windows process.
   *
   * @param arg The argument to escape.
   * @return The escaped representation of the argument.
   */
  private static String escapeArgumentForWindows(String arg) {
    // A run of n backslashes followed by a double quote becomes 2n backslashes plus \". A run
    // elsewhere is kept as is. For example, a\"b becomes a\\\"b and say "hi" becomes say \"hi\".
    // The argument is not wrapped in quotes.
    StringBuilder escapedArg = new StringBuilder(arg.length() + 2);
    final char DOUBLE_QUOTE = '\"';
    final char BACKSLASH = '\\';
    int sequentialBackslashes = 0;
    for (char c : arg.toCharArray()) {
      if (c == DOUBLE_QUOTE) {
        // If escape char is directly before a DOUBLE_QUOTE, then also escape that, then escape the
        // DOUBLE_QUOTE.
        for (int n = 0; n < sequentialBackslashes; n++) {
          escapedArg.append(BACKSLASH);
        }
        escapedArg.append(BACKSLASH).append(c);
      } else if (c == BACKSLASH) {
        sequentialBackslashes++;
        escapedArg.append(BACKSLASH);
      } else {
        escapedArg.append(c);
      }
      // Any other character, including the quote itself, ends a backslash run.
      if (c != BACKSLASH) {
        sequentialBackslashes = 0;
      }
    }

    return escapedArg.toString();
  }

  public abstract ProcessBuilder rawProcessBuilder(List<String> args);

  public abstract List<String> getExecutableExtensions();

  public abstract Path getNullDevicePath();

  public ProcessBuilder rawProcessBuilder(String... args) {
    return this.rawProcessBuilder(Arrays.asList(args));
  }

  public abstract ProcessBuilder shellCommandProcessBuilder(String... args);

  /** Returns a process builder for running the supplied string as an operating system command. */
  public abstract ProcessBuilder shellCommandProcessBuilderFrom(String command);

  public static Os ofSystem() {
    String systemName = System.getProperty("os.name");
    // Any os.name not starting with "Windows", macOS included, maps to NIX.
    return systemName.startsWith("Windows") ? WINDOWS : NIX;
  }
}
