package com.zalviren.cover.commons.system;

public class MemoryHeapSize {

  /**
   * Maximum heap in whole MiB, rounded down. For example, 536870912 bytes gives 512.
   */
  public static long getHeapSize() {

    // Max size in bytes
    long heapSize = Runtime.getRuntime().maxMemory();

    // Converting the heap size from byte to mega byte
    return heapSize / (1024 * 1024);
  }
}
