/*
 * Gathers host details (OS name, processor count, physical memory, maximum JVM heap) into a map
 * for reporting.
 */
package com.zalviren.cover.analytics.sysinfo;

import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SystemInfo
{
    public static Map<String, Object> collect()
    {
        // Insertion order keeps the reported keys in a fixed order.
        Map<String, Object> systemInfo = new LinkedHashMap<>();
        systemInfo.put("cover-operating-system", System.getProperty("os.name"));
        systemInfo.put("cover-cpu", describeCpu());
        // The cast needs the JDK-specific bean and throws ClassCastException on a JVM whose bean
        // lacks it.
        systemInfo.put("System RAM Bytes", ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize());
        // Long.MAX_VALUE when the heap has no limit.
        systemInfo.put("JVM Heap Size Bytes", Runtime.getRuntime().maxMemory());
        return systemInfo;
    }

    public static String describeCpu()
    {
        // For example, 8 available processors gives "8 CPU(s)".
        return Runtime.getRuntime().availableProcessors() + " CPU(s)";
    }
}
