/*
 * Supplies the subset of this JVM's input arguments to pass on: heap, stack and -D options, minus
 * the listed tool, logging and loader properties, in their original order.
 */
package com.zalviren.cover.commons.system;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public final class JvmArgumentsSupplier implements Supplier {
  private static List<String> allowedPrefixes =
      Arrays.asList("-Xmx", "-Xmn", "-Xms", "-Xss", "-D", "-Djdk.attach.allowAttachSelf");
  private static List<String> excludedPrefixes =
      Arrays.asList(
          "-Dcom.diffblue.",
          "-Dcover.jar.path=",
          "-Dcover.main.class=",
          "-Djava.net.preferIPv",
          "-Dlogback.",
          "-Didea.",
          "-Djb.vmOptionsFile=",
          "-Djava.system.class.loader=",
          "-Djava.library.path=");

  private final RuntimeMXBean runtimeMXBean;

  private JvmArgumentsSupplier(RuntimeMXBean runtimeMXBean) {
    this.runtimeMXBean = runtimeMXBean;
  }

  public JvmArgumentsSupplier() {
    this(ManagementFactory.getRuntimeMXBean());
  }

  /**
   * An argument must start with an allowed prefix and with no excluded one:
   * -Dlogback.configurationFile=x starts with -D but is excluded, and -XX:+UseG1GC matches no
   * allowed prefix, so both are dropped.
   */
  private boolean isAllowedArgument(final String jvmArg) {
    return allowedPrefixes.stream().anyMatch(jvmArg::startsWith)
        && excludedPrefixes.stream().noneMatch(jvmArg::startsWith);
  }

  @Override
  public final Object get() {
    // The raw Supplier makes get return Object; the value is a List of strings.
    return runtimeMXBean
        .getInputArguments()
        .stream()
        .filter(this::isAllowedArgument)
        .collect(Collectors.toList());
  }
}
