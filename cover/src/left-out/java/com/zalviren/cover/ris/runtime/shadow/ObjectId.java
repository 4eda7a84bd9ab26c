/*
 * Renders the stored hash as lowercase hex prefixed with x; for example, 255 becomes xff.
 */
package com.zalviren.cover.ris.runtime.shadow;

public final class ObjectId {
    private int hashValue;

    @Override
    public final String toString() {
        StringBuilder b = new StringBuilder();
        b.append('x').append(Integer.toHexString(hashValue));
        return b.toString();
    }
}
