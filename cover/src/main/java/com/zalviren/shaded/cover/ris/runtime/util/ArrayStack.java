/*
 * Keeps a last-in-first-out stack of references in an Object array that grows by doubling when
 * full. push, pop and peek all work at index size - 1, and only the first size slots count as
 * stack contents when iterating or copying out to typed arrays.
 */
package com.zalviren.shaded.cover.ris.runtime.util;

import com.zalviren.cover.ris.runtime.util.ArrayIterator;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;

/**
 * Implements a growable stack using an array.
 * API simple, only what we need.
 *
 * @param <T> non-primitive stack array
 */
public class ArrayStack<T> implements Iterable<T> {

    public ArrayStack() { this(8); }

    public ArrayStack(int size) { elements = new Object[size]; }
    private int size = 0;
    private Object[] elements;

    public final int size() {
        return size;
    }

    public final boolean isEmpty() {
        return size == 0;
    }

    @SuppressWarnings("unchecked")
    public final T get(int i) { return (T) elements[i];}

    /**
     * Reads the top at size - 1; on an empty stack that index is -1 and the array access throws.
     */
    @SuppressWarnings("unchecked")
    public final T peek() { return (T) elements[size - 1]; }

    public final void push(T item) {
        if (size >= elements.length) {
            // Doubling keeps pushes amortized constant; Math.max covers a stack built with size 0,
            // which grows 0 to 1, then 2, 4 and so on.
            Object[] nElement = new Object[Math.max(1, size << 1)];
            System.arraycopy(elements, 0, nElement, 0, elements.length);
            elements = nElement;
        }
        elements[size] = item;
        ++size;
    }

    public final void pop() {
        assert size > 0 : String.format("Expected size > 0 but got %d", size);
        // Only the count drops; the next push writes over the slot just left.
        --size;
    }

    @SuppressWarnings("unchecked")
    public final T[] toTypedArray(Class<T> type) {
        T [] typedArray = (T[]) Array.newInstance(type, this.size);
        return toArray(typedArray);
    }

    @SuppressWarnings("unchecked")
    public final T[] toArray(T[] typedArray) {
        // A too-short array is replaced by a new one of the same component type and exact size; a
        // longer one keeps its slots past size unchanged.
        if (typedArray.length < this.size){
            typedArray = (T[]) Array.newInstance(
                    typedArray.getClass().getComponentType(), this.size
            );
        }
        System.arraycopy(elements, 0, typedArray, 0, size);
        return typedArray;
    }

    @Override
    public Iterator<T> iterator() {
        // Passing size limits iteration to the live elements, so slots above the top are skipped.
        return new ArrayIterator<>((T[]) elements, size);
    }

    @Override
    public String toString() {
        return "size = " + size;
    }

    @Override
    public void forEach(Consumer<? super T> action) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Spliterator<T> spliterator() {
        throw new UnsupportedOperationException();
    }
}
