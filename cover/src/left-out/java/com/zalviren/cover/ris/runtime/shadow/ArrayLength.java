/*
 * Holds a true length and renders it as [len=0, true-len=N], with len fixed at zero.
 */
package com.zalviren.cover.ris.runtime.shadow;

public final class ArrayLength {
    private int trueLength;

    @Override
    public final String toString() {
        StringBuilder b = new StringBuilder("[len=0, true-len=");
        b.append(trueLength).append("]");
        return b.toString();
    }
}
