package com.zalviren.cover.activation;

/** The machine that the location check runs on. */
final class Environment {
  final String osName;
  final String userHome;

  private Environment(String osName, String userHome) {
    this.osName = osName;
    this.userHome = userHome;
  }

  static Environment current() {
    return new Environment(System.getProperty("os.name"), System.getProperty("user.home"));
  }
}
