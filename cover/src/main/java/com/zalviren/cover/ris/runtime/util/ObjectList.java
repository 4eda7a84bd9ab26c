/*
 * A growable list backed by an Object array, with index access, linear-search contains and typed
 * array copies. Iteration uses ArrayIterator over the first size slots; forEach and spliterator
 * throw UnsupportedOperationException.
 */
package com.zalviren.cover.ris.runtime.util;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;

import javax.annotation.Nullable;

public class ObjectList<T> implements Iterable<T> {
    private Object[] elements;
    private int size;

    public ObjectList() {
        this(8);
    }

    public ObjectList(int initialCapacity) {
        size = 0;
        elements = new Object[initialCapacity];
    }

    public final int size() {
        return this.size;
    }

    @SuppressWarnings("unchecked")
    public final T get(int index) {
        // Callers must keep index below size; only the array length is checked, by the JVM.
        return (T) elements[index];
    }

    public final void add(@Nullable T element) {
        if (size >= elements.length) {
            // Capacity doubles when full, e.g. 8 becomes 16; Math.max(1, …) lets a list created
            // with capacity 0 grow to 1.
            Object[] array = new Object[Math.max(1, size << 1)];
            System.arraycopy(elements, 0, array, 0, elements.length);
            elements = array;
        }
        elements[size] = element;
        size++;
    }

    public final boolean contains(@Nullable T element) {
        for (int i = 0; i < size; i++) {
            if (element == null ? elements[i] == null : element.equals(elements[i])) {
                return true;
            }
        }
        return false;
    }

    public final T[] toArray(final Class<T> klass) {
        return toArray((T[]) Array.newInstance(klass, size));
    }

    public final T[] toArray(final T[] array) {
        // A given array that is too short is replaced by a new one of the same component type and
        // exact size; in a longer one, slots past size are left unchanged.
        final T[] actual = array.length < size ? (T[]) Array.newInstance(array.getClass().getComponentType(), size) : array;
        System.arraycopy(elements, 0, actual, 0, size);
        return actual;
    }

    @Override
    public Iterator<T> iterator() {
        return new ArrayIterator<>((T[]) elements, size);
    }

    @Override
    public String toString() {
        return "size = " + size;
    }

    @Override
    public Spliterator<T> spliterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void forEach(Consumer<? super T> theConsumer) {
        throw new UnsupportedOperationException();
    }
}
