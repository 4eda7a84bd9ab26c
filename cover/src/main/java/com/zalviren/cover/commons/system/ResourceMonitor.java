package com.zalviren.cover.commons.system;

import com.zalviren.cover.logging.LoggerFactory;

import org.slf4j.Logger;

/** Samples the memory use of this JVM. */
public final class ResourceMonitor {

  private static final Logger logger = LoggerFactory.getLogger(ResourceMonitor.class);

  private static final double MIB = 1024 * 1024.0;

  private ResourceMonitor() {}

  /**
   * @return the heap in use and the maximum heap, in MiB, e.g. "used 12.5 MiB of 512.0 MiB"
   */
  public static String memoryUsage() {
    Runtime runtime = Runtime.getRuntime();
    long used = runtime.totalMemory() - runtime.freeMemory();
    return String.format("used %.1f MiB of %.1f MiB", used / MIB, runtime.maxMemory() / MIB);
  }

  /** Logs the current memory use at debug level. */
  public static void logUsage() {
    logger.debug("Memory: {}", memoryUsage());
  }
}
