/*
 * Callback base whose run does nothing, for subclasses to override.
 */
package com.zalviren.codec;

public abstract class AbstractCallback implements Callback {
    @Override
    public void run() {
        // Intentionally blank
    }
}
