/*
 * Iterates the first size slots of an array it does not copy, in index order; ObjectList hands it
 * its backing array, so slots past size are never visited.
 */
package com.zalviren.cover.ris.runtime.util;

import java.util.Iterator;
import java.util.function.Consumer;

public final class ArrayIterator<T> implements Iterator<T> {
    private T[] array;
    private int lastIndex;
    private int index;

    public ArrayIterator(T[] array, int size) {
        this.array = array;
        // With size 0, lastIndex is -1, so hasNext is false at once.
        this.lastIndex = size - 1;
        this.index = 0;
    }

    @Override
    public final boolean hasNext() {
        return (this.index <= this.lastIndex);
    }

    @Override
    public final T next() {
        final T result = this.array[this.index];
        this.index++;
        return result;
    }

    @Override
    public final void remove() {
    }

    @Override
    public final void forEachRemaining(Consumer<? super T> action) {
    }
}
