package com.zalviren.cover.logging;

/** Constants to help with logging headers. */
public final class LogHeadings {
  private LogHeadings() {}

  /**
   * Wraps the provided message to display as a very prominent heading.
   *
   * @param message Message to place in the heading
   * @return A 4 line message with the message in the middle.
   */
  public static String h1(String message) {
    // The leading newline puts the heading below any prefix the log pattern prints. The message is
    // not wrapped, so long text runs past the 80-character rule.
    return "\n################################################################################\n# "
        + message
        + "\n################################################################################";
  }
  /**
   * Wraps the provided message to display as a prominent heading.
   *
   * @param message Message to place in the heading
   * @return A 4 line message with the message in the middle.
   */
  public static String h2(String message) {
    return "\n================================================================================\n= "
        + message
        + "\n================================================================================";
  }
  /**
   * Wraps the provided message to display as a less prominent heading.
   *
   * @param message Message to place in the heading
   * @return A 4 line message with the message in the middle.
   */
  public static String h3(String message) {
    return "\n--------------------------------------------------------------------------------\n- "
        + message
        + "\n--------------------------------------------------------------------------------";
  }
  /**
   * Wraps the provided message to display as a less prominent heading.
   *
   * @param message Message to place in the heading
   * @return A 4 line message with the message in the middle.
   */
  public static String h4(String message) {
    // Unlike h1 to h3, this uses a 10-character rule: h4("x") gives "\n----------\n-
    // x\n----------".
    return "\n----------\n- " + message + "\n----------";
  }
}
