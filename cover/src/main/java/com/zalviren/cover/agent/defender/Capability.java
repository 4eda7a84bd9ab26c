/*
 * Maps each guarded operation to a dotted capability name, the name of the check method that
 * handles it, and a default reason text. getCapability parses a dotted name back to a constant and
 * toString returns that name, so the two round-trip.
 */
package com.zalviren.cover.agent.defender;

import java.util.Locale;

public enum Capability {

  SYSTEM_EXIT("system.exit", "checkExit", "exiting the JVM"),

  SYSTEM_EXEC("system.exec", "checkExec", "executing a command"),

  SYSTEM_PRINT_JOB_ACCESS(
      "system.print.job.access", "checkPrintJobAccess", "printing"),

  SYSTEM_LINK("system.link", "checkLink", "linking a library"),

  NETWORK_SOCKET_ACCEPT(
      "network.socket.accept", "checkAccept", "accepting network connections"),

  FILE_CREATE("file.create", "checkFileCreate", "creating a file"),

  FILE_WRITE("file.write", "checkFileWrite", "writing"),

  FILE_DELETE("file.delete", "checkFileDelete", "deleting"),

  NETWORK_SOCKET_CONNECT(
      "network.socket.connect", "checkSocketConnect", "connecting to a socket"),

  NETWORK_SOCKET_LISTEN(
      "network.socket.listen", "checkSocketListen", "listening for a connection"),

  NETWORK_MULTICAST(
      "network.multicast",
      "checkMulticast",
      "creating, leaving, or joining a multicast group"),

  NETWORK_SOCKET_WRITE(
      "network.socket.write", "checkSocketWrite", "writing to a socket"),

  UNSAFE_CALL("unsafe.call", "checkUnsafeCall", "calling sun.misc.Unsafe methods");
  private final String capability;
  private final String methodName;
  private final String defaultReason;

  Capability(String capability, String methodName, String defaultReason) {
    this.capability = capability;
    this.methodName = methodName;
    this.defaultReason = defaultReason;
  }

  public static Capability getCapability(String value) {
    // Turns a dotted name into a constant name, e.g. "network.socket.accept" becomes
    // NETWORK_SOCKET_ACCEPT; Locale.ROOT keeps upper-casing independent of the default locale, and
    // unknown names make valueOf throw IllegalArgumentException.
    return Capability.valueOf(value.replace(".", "_").toUpperCase(Locale.ROOT));
  }

  public String getMethodName() {
    return methodName;
  }

  public String getDefaultReason() {
    return defaultReason;
  }

  @Override
  public String toString() {
    // Returns the dotted name rather than the constant name, matching what getCapability accepts.
    return capability;
  }
}
