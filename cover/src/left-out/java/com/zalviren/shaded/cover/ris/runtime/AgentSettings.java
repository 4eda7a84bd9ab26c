package com.zalviren.shaded.cover.ris.runtime;

import com.zalviren.shaded.cover.ris.runtime.util.ReflectionUtil;
import com.zalviren.shaded.cover.ris.runtime.util.SimpleStack;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Static settings of the agent. They are read from properties/environment variables.
 */
public final class AgentSettings {

    /**
     * Path to use by default for storing recordings.
     */
  public static final Path defaultRecPath =
      Paths.get(System.getProperty("user.home"), ".diffblue", "rec");

  /**
   * Whether instrumentation is enabled.
   */
  public static final boolean RUNTIME_ENABLED;

  /**
   * Whether rec files will be generated.
   */
  public static final boolean SAVE_TRACE;

  /**
   * The target to instrument.
   */
  public static final String TARGET;

  /**
   * The maximum number of invocations recorded per method.
   */
  public static final int MAX_IPM;

  public static final LogLevel LOG_LEVEL;

  /**
   * Path to use to store temporary files.
   */
  public static final String TEMP_AGENT_DIR;

  public static final boolean SAVE_CLASSES;

  public static final boolean stdoutFlag;

  /**
   * Whether to log to stderr.
   */
  public static final boolean LOG_STDERR;

  /**
   * Whether to display print statements with statistics info.
   */
  public static final boolean SHOW_STATS;

  /**
   * Whether to mock shadow objects.
   */
  public static final boolean MOCKING_ENABLED;

  /**
   * Whether hard exclusion is enabled.
   */
  public static final boolean HARD_EXCLUSION;

  /**
   * Path to use for recording files.
   */
  public static final String REC_DIR;

  /**
   * Stack of excluded packages/classes.
   *
   * <p>The value is passed at runtime using a property or an environment variable.</p>
   */
  public static SimpleStack<String> EXCLUDES;

  /**
   * Stack of included packages/classes.
   *
   * <p>The value is passed at runtime using a property or an environment variable.</p>
   */
  public static SimpleStack<String> INCLUDES;

  static {
    String setting;

    // A system property takes precedence over the environment variable for every setting below;
    // see readSetting.
    setting = AgentSettings.readSetting(
        "com.zalviren.cover.runtime-enabled", "COVER_RUNTIME_ENABLED");
    RUNTIME_ENABLED = parseBooleanSetting(setting, false);

    setting = AgentSettings.readSetting("com.zalviren.cover.save-trace", "COVER_SAVE_TRACE");
    SAVE_TRACE = parseBooleanSetting(setting, true);

    setting = AgentSettings.readSetting("com.zalviren.cover.target", "COVER_TARGET");
    // An unset target gives the empty string rather than null, so TARGET is never null.
    TARGET = setting == null ? "" : ReflectionUtil.normalizeTarget(setting);

    setting = AgentSettings.readSetting("com.zalviren.cover.max-ipm", "COVER_MAX_IPM");
    // A non-numeric value makes Integer.parseInt throw, which fails class initialisation. A
    // negative value exits the process below. Zero is accepted.
    MAX_IPM = setting != null ? Integer.parseInt(setting) : 5;
    if (MAX_IPM < 0) {
      reportError("maximum invocations per method must be a non-negative number, but got %d",
                  MAX_IPM);
    }

    // LOG_LEVEL must be assigned before SAVE_CLASSES and SHOW_STATS, because their defaults depend
    // on it.
    setting = AgentSettings.readSetting("com.zalviren.cover.log-level", "COVER_LOG_LEVEL");
    if (setting != null) {
      switch (setting) {
        case "none":
        case "debug":
        case "trace":
        case "trace2":
          // Only lower-case names reach this line, e.g. "trace2" becomes TRACE2.
          LOG_LEVEL = LogLevel.valueOf(setting.toUpperCase());
          break;
        default:
          AgentSettings.reportError(
              "invalid log level '%s': use 'none', 'debug', or 'trace', or 'trace2'", setting);
          // reportError exits the process. The throw only lets the compiler see that the final
          // LOG_LEVEL is assigned on every path.
          throw new AssertionError("Unreachable line");
      }
    } else {
      LOG_LEVEL = LogLevel.NONE;
    }

    setting = AgentSettings.readSetting("com.zalviren.cover.save-classes", "COVER_SAVE_CLASSES");
    // Defaults to true only at TRACE level, not at DEBUG or TRACE2.
    SAVE_CLASSES = parseBooleanSetting(setting, LOG_LEVEL == LogLevel.TRACE);

    TEMP_AGENT_DIR = Paths.get(System.getProperty("java.io.tmpdir")).resolve("agent").toString();

    stdoutFlag = false;

    setting = AgentSettings.readSetting(
        "com.zalviren.cover.log-stderr", "COVER_LOG_STDERR");
    LOG_STDERR = parseBooleanSetting(setting, false);

    setting = AgentSettings.readSetting("com.zalviren.cover.show-stats", "COVER_SHOW_STATS");
    SHOW_STATS = parseBooleanSetting(setting, LOG_LEVEL == LogLevel.TRACE);

    setting = readSetting("com.zalviren.cover.mocking-enabled", "COVER_MOCKING_ENABLED");
    MOCKING_ENABLED = parseBooleanSetting(setting, true);

    setting = readSetting("com.zalviren.cover.hard-exclusion", "COVER_HARD_EXCLUSION");
    HARD_EXCLUSION = parseBooleanSetting(setting, true);

    setting = readSetting("com.zalviren.cover.rec-dir", "COVER_REC_DIR");
    REC_DIR = setting != null ? setting : AgentSettings.defaultRecPath.toString();

    // The value is comma-separated and entries are not trimmed, so "a, b" yields "a" and " b".
    // Unset gives an empty stack, so EXCLUDES is never null.
    setting = readSetting("com.zalviren.cover.exclude", "COVER_EXCLUDE");
    if (setting != null) {
      EXCLUDES = InvocationRecorder.ShadowVisitor.split(setting, ',');
    } else {
      EXCLUDES = new SimpleStack<>();
    }

    setting = readSetting("com.zalviren.cover.include", "COVER_INCLUDE");
    if (setting != null) {
      INCLUDES = InvocationRecorder.ShadowVisitor.split(setting, ',');
    } else {
      INCLUDES = new SimpleStack<>();
    }
  }

  /**
   * Once the property is set, the environment variable of the same setting is ignored, whatever
   * the property's value.
   */
  private static String readSetting(String propName, String envName) {
    final String value;
    if ((value = System.getProperty(propName)) != null) {
      return value;
    } else {
      return System.getenv(envName);
    }
  }

  /**
   * Parse the command-line setting (true/false) corresponding to a boolean settings. The default
   * value is used if no setting is present.
   *
   * @param value        the string to parse.
   * @param defaultValue the value used if the setting is not present.
   * @return the boolean value corresponding to the setting.
   */
  private static boolean parseBooleanSetting(String value, boolean defaultValue) {
    if (value == null) {
      return defaultValue;
    } else {
      // Matching is case-insensitive, so "YES" and "True" are both accepted.
      final String source = value.toLowerCase();
      switch (source) {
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
          AgentSettings.reportError("invalid boolean value '%s': use 'y' or 'n'", source);
          // reportError exits the process, so this return only keeps the method well-formed.
          return false;
      }
    }
  }

  /**
   * Report a fatal error and terminate the process.
   *
   * @param format the printf format string.
   * @param args   the arguments as per the format string.
   */
  private static void reportError(String format, Object... args) {
    // "%n" ends every error with a line separator. Output goes to stdout, not stderr.
    String f = "Recording agent: ERROR: " + format + "%n";
    System.out.printf(f, args);
    System.exit(1);
  }

  /**
   * The possible settings for log level.
   */
  public enum LogLevel {
    NONE,
    DEBUG,
    TRACE,
    TRACE2
  }
}
