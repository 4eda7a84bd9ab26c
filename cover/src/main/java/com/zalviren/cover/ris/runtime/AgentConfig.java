/*
 * Reads agent settings once, in a static initializer, when the class is first initialized; each
 * setting comes from a system property, or from an environment variable when the property is
 * absent. Values are parsed into public static fields, and any invalid value prints an error to
 * standard output and ends the process with status 1. The log level is read before the
 * class-saving and statistics flags because their defaults depend on it.
 */
package com.zalviren.cover.ris.runtime;

import com.zalviren.shaded.cover.ris.runtime.util.ArrayStack;
import com.zalviren.shaded.cover.ris.runtime.util.RuntimeUtil;
import com.zalviren.shaded.cover.ris.runtime.util.StringSplitter;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;

/** Configuration for the java agent. */
public final class AgentConfig {
  /** Level of log detail. */
  public enum LogLevel {
    NONE,
    DEBUG,
    TRACE,
    TRACE2
  }

  public static final Path defaultRecDir =
      Paths.get(
          System.getProperty("user.home"), ".diffblue", "rec");

  public static final Path tmpDir = Paths.get(System.getProperty("java.io.tmpdir"));

  /**
   * Returns null when neither the property nor the variable is set.
   */
  private static String getSetting(String prop, String envVar) {
    String v = System.getProperty(prop);
    if (v == null) v = System.getenv(envVar);
    return v;
  }

  /**
   * Case does not matter here: "YES", "Y" and "1" all give true; a null value gives the default.
   */
  private static boolean parseFlag(@Nullable String value, boolean defaultValue) {
    if (value == null) return defaultValue;
    switch ((value = value.toLowerCase())) {
      case "true":
      case "yes":
      case "y":
      case "1":
        return true;
      case "false":
      case "no":
      case "n":
      case "0":
        return false;
      default:
        fail("invalid boolean value '%s': use 'y' or 'n'", value);
        // Not reached, since fail exits, but needed so the method returns a value on every path.
        return false;
    }
  }

  private static void fail(final String message, final Object... args) {
    // The message is used as a format string, so a percent sign in it must be escaped.
    System.out.printf("Example agent: ERROR: " + message + "%n", args);
    System.exit(1);
  }

  public static final boolean runtimeEnabled;

  public static final boolean saveTrace;

  public static final String target;

  public static final int maxIpm;

  public static final LogLevel logLevel;

  public static final boolean saveClasses;

  public static final String agentPath;

  public static final boolean legacyMode;

  public static final boolean logStderr;

  public static final boolean showStats;

  public static final boolean mockingEnabled;

  public static final boolean hardExclusion;

  public static final String recDir;

  public static ArrayStack<String> excludes;
  public static ArrayStack<String> includes;

  static {
    String on = getSetting("com.zalviren.cover.runtime-enabled", "COVER_RUNTIME_ENABLED");
    runtimeEnabled = parseFlag(on, false);
    on = getSetting("com.zalviren.cover.save-trace", "COVER_SAVE_TRACE");
    saveTrace = parseFlag(on, true);
    String parameter = getSetting("com.zalviren.cover.target", "COVER_TARGET");
    target = (parameter == null ? "" : RuntimeUtil.toInternalName(parameter));
    parameter = getSetting("com.zalviren.cover.max-ipm", "COVER_MAX_IPM");
    // Defaults to 5 when unset; a non-numeric value makes parseInt throw NumberFormatException
    // instead of going through fail.
    maxIpm = parameter != null ? Integer.parseInt(parameter) : 5;
    if (maxIpm < 0)
      fail("maximum invocations per method must be a non-negative number, but got %d", maxIpm);
    parameter = getSetting("com.zalviren.cover.log-level", "COVER_LOG_LEVEL");
    if (parameter != null) {
      // Unlike the flags, the log level is case-sensitive: "debug" is accepted but "DEBUG" reaches
      // the default branch.
      switch (parameter) {
        case "none":
        case "debug":
        case "trace":
        case "trace2":
          logLevel = LogLevel.valueOf(parameter.toUpperCase());
          break;
        default:
          fail("invalid log level '%s': use 'none', 'debug', or 'trace', or 'trace2'", parameter);
          // Needed so the final field counts as assigned on every path; fail exits before this
          // runs.
          throw new AssertionError("Unreachable line");
      }
    } else logLevel = LogLevel.NONE;
    parameter = getSetting("com.zalviren.cover.save-classes", "COVER_SAVE_CLASSES");
    // Defaults to true only when the log level is trace, not trace2.
    saveClasses = parseFlag(parameter, logLevel == LogLevel.TRACE);

    agentPath = tmpDir.resolve("agent").toString();

    legacyMode = false;

    on = getSetting("com.zalviren.cover.log-stderr", "COVER_LOG_STDERR");
    logStderr = parseFlag(on, false);
    on = getSetting("com.zalviren.cover.show-stats", "COVER_SHOW_STATS");
    // With log level none, statistics stay off even if the flag is set; otherwise the flag
    // defaults to on only at trace.
    showStats = parseFlag(on, logLevel == LogLevel.TRACE) && logLevel != LogLevel.NONE;

    on = getSetting("com.zalviren.cover.mocking-enabled", "COVER_MOCKING_ENABLED");
    mockingEnabled = parseFlag(on, true);
    on = getSetting("com.zalviren.cover.hard-exclusion", "COVER_HARD_EXCLUSION");
    hardExclusion = parseFlag(on, true);
    on = getSetting("com.zalviren.cover.rec-dir", "DIFFBLUE_REPLAY_REC_DIR");
    // Falls back to the rec directory under the user's home directory when unset.
    recDir = on != null ? on : defaultRecDir.toString();
    parameter = getSetting("com.zalviren.cover.exclude", "COVER_EXCLUDE");
    if (parameter != null) {
      // A comma-separated list, so "a,b" gives two entries.
      excludes = StringSplitter.split(parameter, ',');
    } else {
      excludes = new ArrayStack<>();
    }
    parameter = getSetting("com.zalviren.cover.include", "COVER_INCLUDE");
    if (parameter != null) {
      includes = StringSplitter.split(parameter, ',');
    } else {
      includes = new ArrayStack<>();
    }
  }
}
