package com.zalviren.cover.commons.system;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Allows collating JVM arguments suitable for forwarding to a sub process. An argument is kept only
 * if it starts with one of the allowed prefixes and with none of the denied prefixes.
 */
public class RestrictedJVMArgumentsSupplier implements Supplier<List<String>> {
  public static final List<String> ALLOWED_PREFIXES =
      Arrays.asList("-Xmx", "-Xmn", "-Xms", "-Xss", "-D", "-Djdk.attach.allowAttachSelf");
  /**
   * A denied prefix wins over an allowed one. For example, "-Dlogback.configurationFile=x" starts
   * with "-D" but is still dropped.
   */
  public static final List<String> DENIED_PREFIXES =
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

  /**
   * Lets a caller supply its own RuntimeMXBean instead of the platform one.
   */
  protected RestrictedJVMArgumentsSupplier(RuntimeMXBean runtimeMXBean) {
    this.runtimeMXBean = runtimeMXBean;
  }

  public RestrictedJVMArgumentsSupplier() {
    this(ManagementFactory.getRuntimeMXBean());
  }

  @Override
  public List<String> get() {
    // Only the JVM's own options, not the main class or application arguments. Their order is
    // kept.
    List<String> allJVMArgs = runtimeMXBean.getInputArguments();
    return allJVMArgs
        .stream()
        .filter(this::isAllowed)
        .collect(Collectors.toList());
  }

  private boolean isAllowed(String arg) {
    return ALLOWED_PREFIXES.stream().anyMatch(arg::startsWith)
        && DENIED_PREFIXES.stream().noneMatch(arg::startsWith);
  }
}
