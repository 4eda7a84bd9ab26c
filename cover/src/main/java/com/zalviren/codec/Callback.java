/*
 * A single no-argument action, which handleRecord runs for each local-data record.
 */
package com.zalviren.codec;

public interface Callback {
    void run();
}
