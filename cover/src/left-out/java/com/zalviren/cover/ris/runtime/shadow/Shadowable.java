package com.zalviren.cover.ris.runtime.shadow;

/**
 * Marker interface.
 */
public interface Shadowable {
}
