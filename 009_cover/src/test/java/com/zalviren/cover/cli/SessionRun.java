package com.zalviren.cover.cli;

/** Starts the session as {@link Main} does once its licence check has passed, for {@link SessionIT}. */
final class SessionRun {
  private SessionRun() {}

  public static void main(String[] args) throws Exception {
    Session.writeTests(Main.parse(args));
  }
}
