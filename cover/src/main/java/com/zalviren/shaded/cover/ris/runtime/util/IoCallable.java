package com.zalviren.shaded.cover.ris.runtime.util;

import java.io.IOException;

/**
 * Version of Callable whose call may throw an IOException.
 * @param <V> function return type
 */
public interface IoCallable<V> {
    /**
     * An IOException reaches the caller directly, without being wrapped.
     */
    V call() throws IOException;
}
