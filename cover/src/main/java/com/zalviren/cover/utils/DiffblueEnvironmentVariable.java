/*
 * Maps each setting to one or more environment variable names and reads its value through a
 * replaceable lookup function. The first name is the one reported by getName; any later names are
 * fallbacks. The lookup is static, so mockGetEnv and resetGetEnv change it for every constant at
 * once.
 */
package com.zalviren.cover.utils;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.jetbrains.annotations.TestOnly;

public enum DiffblueEnvironmentVariable {
  DIFFBLUE_COMMAND("DIFFBLUE_COMMAND"),
  DIFFBLUE_PATCH("DIFFBLUE_PATCH"),
  /**
   * The second name is only consulted when the first one is unset.
   */
  DIFFBLUE_DISABLE_SSL_LICENSE_CERT_CHECK(
      "DIFFBLUE_DISABLE_SSL_LICENSE_CERT_CHECK", "DCOVER_DISABLE_SSL_LICENSE_CERT_CHECK"),
  DIFFBLUE_DISABLE_SSL_UPLOAD_CERT_CHECK(
      "DIFFBLUE_DISABLE_SSL_UPLOAD_CERT_CHECK", "DCOVER_DISABLE_SSL_UPLOAD_CERT_CHECK"),
  DIFFBLUE_LICENSE_KEY("DIFFBLUE_LICENSE_KEY"),
  DIFFBLUE_REMOTE_AI_DEPLOYMENT_NAME("DIFFBLUE_REMOTE_AI_DEPLOYMENT_NAME"),
  DIFFBLUE_REMOTE_AI_MODE("DIFFBLUE_REMOTE_AI_MODE"),
  DIFFBLUE_REMOTE_AI_MODEL("DIFFBLUE_REMOTE_AI_MODEL"),
  DIFFBLUE_REMOTE_AI_MAX_PROMPT_TOKENS("DIFFBLUE_REMOTE_AI_MAX_PROMPT_TOKENS"),
  DIFFBLUE_REMOTE_AI_POSTPROCESSING("DIFFBLUE_REMOTE_AI_POSTPROCESSING"),
  DIFFBLUE_REMOTE_AI_TOKEN("DIFFBLUE_REMOTE_AI_TOKEN"),
  DIFFBLUE_REMOTE_AI_URL("DIFFBLUE_REMOTE_AI_URL"),
  DIFFBLUE_REPLAY_REC_DIR("DIFFBLUE_REPLAY_REC_DIR"),
  DIFFBLUE_REPORT_FILE("DIFFBLUE_REPORT_FILE"),
  DIFFBLUE_REPORT_PASSWORD("DIFFBLUE_REPORT_PASSWORD"),
  DIFFBLUE_REPORT_USERNAME("DIFFBLUE_REPORT_USERNAME"),
  DIFFBLUE_EXTRA_LOGGING("DIFFBLUE_EXTRA_LOGGING");

  private static Function<String, String> GETENV = System::getenv;

  private final String[] names;

  /**
   * The primary name is always stored first, then the aliases in the order given.
   */
  DiffblueEnvironmentVariable(String name, String... aliases) {
    names = Stream.concat(Stream.of(name), Stream.of(aliases)).toArray(String[]::new);
  }

  public String getName() {
    return names[0];
  }

  @Nullable
  public String getValue() {
    // Names are tried in order, and the first non-null value wins, so an empty string still counts
    // as set. For example, if only DCOVER_DISABLE_SSL_LICENSE_CERT_CHECK is set, its value is
    // returned. If both names are set, the DIFFBLUE one wins. If neither is set, the result is
    // null.
    return Arrays.stream(names)
        .map(GETENV)
        .filter(Objects::nonNull)
        .findFirst()
        .orElse(null);
  }

  @TestOnly
  public static void mockGetEnv(Function<String, String> systemEnv) {
    GETENV = systemEnv;
  }

  @TestOnly
  public static void resetGetEnv() {
    GETENV = System::getenv;
  }
}
