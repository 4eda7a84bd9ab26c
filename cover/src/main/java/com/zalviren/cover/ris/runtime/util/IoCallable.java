/*
 * A callable whose call may throw IOException, so I/O work can be passed as a value.
 */
package com.zalviren.cover.ris.runtime.util;

import java.io.IOException;

public interface IoCallable<V> {
    V call() throws IOException;
}
