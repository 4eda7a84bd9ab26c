package com.zalviren.cover.cli;

/** Starts the session as {@link Main} does once its licence check has passed, for {@link SessionIT}. */
final class SessionRun {
  private SessionRun() {}

  /** Ends as the launcher ends the program, with no wait for the session's idle threads. */
  public static void main(String[] args) throws Exception {
    try {
      Main.parse(args).writeTests();
    } catch (Throwable e) {
      e.printStackTrace();
      System.exit(1);
    }
    System.exit(0);
  }

  /** Runs the session as {@link Main} does after its licence check, for the launcher to end. */
  public static final class Launched {
    public static void main(String[] args) throws Exception {
      Main.parse(args).writeTests();
    }
  }
}
