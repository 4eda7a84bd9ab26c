package com.zalviren.shaded.cover.ris.runtime.util;

import com.zalviren.cover.ris.runtime.util.TextBuilder;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;

/**
 * A set of objects that compares them by {@link #hash(Object)} and then by {@code ==} or
 * {@link Object#equals(Object)}.
 *
 * Uses a plain array of chained entries instead of a standard {@code HashSet} to store the
 * references.
 *
 * @param <T>
 *            object type whose references are stored in this set
 */
public final class IdentitySet<T> implements Iterable<T> {

    /**
     * Default capacity of this map set.
     */
    private static final int DEFAULT_CAPACITY = 16;

    /**
     * Maximum capacity of this map set.
     */
    private static final int MAX_CAPACITY = 1 << 30;
    /**
     * Default load factor of this map set.
     */
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;

    /**
     * Elements in this set.
     */
    private Entry<T>[] table;

    /**
     * Size of the set.
     */
    private int size;

    /**
     * Maximum size of a set before increasing the table capacity.
     */
    private int threshold;

    /**
     * LoadFactor of the set, a parameter that determines when to increase the capacity of the set.
     */
    private final float loadFactor;

    /**
     * Sets the initial capacity, rounded up to a power of two. The load factor is always
     * {@link #DEFAULT_LOAD_FACTOR}.
     *
     * @param initialCapacity
     *            initial capacity of the set
     * @param loadFactor
     *            load factor of the set, not used
     */
    private IdentitySet(int initialCapacity, float loadFactor) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal initial capacity: " + initialCapacity);
        }
        // Clamping also keeps the rounding loop below from shifting past 1 << 30, where the
        // capacity would overflow to a negative value.
        if (initialCapacity > MAX_CAPACITY) {
            // OK, just not optimal performance
            initialCapacity = MAX_CAPACITY;
        }
        if (Float.isNaN(DEFAULT_LOAD_FACTOR)) {
            throw new IllegalArgumentException("Illegal load factor: " + DEFAULT_LOAD_FACTOR);
        }
        // Rounds up to the next power of two: 20 gives 32, 16 stays 16 and 0 gives 1. Capacity 1
        // yields a threshold of 0, so the first add already grows the table to 2 slots.
        int capacity = 1;
        while (capacity < initialCapacity) {
            capacity <<= 1;
        }
        @SuppressWarnings("unchecked")
        Entry<T>[] newTable = new Entry[capacity];
        this.table = newTable;
        this.loadFactor = DEFAULT_LOAD_FACTOR;
        threshold = (int) (capacity * DEFAULT_LOAD_FACTOR);
    }

    /**
     * Constructor with default load factor, calls {@link #IdentitySet(int, float)} with given
     * capacity and default load factor.
     *
     * @param initialCapacity
     *            initial capacity of the set
     */
    public IdentitySet(int initialCapacity) {
        this(initialCapacity, DEFAULT_LOAD_FACTOR);
    }

    /**
     * Constructor with default capacity and load factor, calls {@link #IdentitySet(int)} with
     * default capacity.
     */
    public IdentitySet() {
        this(DEFAULT_CAPACITY);
    }

    /**
     * Check if the given {@code object} is stored in this set.
     *
     * @param object
     *            to find in this set
     * @return {@code true} if the {@code object} is present in this set by the comparison
     *         defined by this class, {@code false} otherwise
     */
    public boolean contains(T object) {
        int hash = hash(object);
        Entry<T>[] tab = table;
        int length = tab.length;
        // The mask works as a modulo only because the table length is always a power of two: the
        // constructor rounds up and resize doubles. With length 16, a hash of 59 lands in slot 59
        // & 15 = 11.
        int index = hash & (length - 1);
        for (Entry<T> e = tab[index]; e != null; e = e.next) {
            if (matches(hash, object, e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Add an {@code object} to the set.
     *
     * @param object
     *            to add
     * @return {@code true} if the object was absent from the set and was stored, {@code false}
     *         otherwise
     */
    public boolean add(T object) {
        int hash = hash(object);
        int length = table.length;
        int index = hash & (length - 1);
        for (Entry<T> e = table[index]; e != null; e = e.next) {
            if (matches(hash, object, e)) {
                return false;
            }
        }
        // Prepends to the chain. The loop above guarantees the object is not yet present, so no
        // chain holds two matching values.
        table[index] = new Entry<>(object, hash, table[index]);
        size++;
        // Growth happens after insertion: in a 16-slot table the 12th add doubles it to 32 slots
        // with a threshold of 24.
        if (size >= threshold) {
            resize();
        }
        return true;
    }

    /**
     * Get the size of the set.
     *
     * @return how many objects were put inside the set
     */
    public int size() {
        return size;
    }

    /**
     * Increase the capacity and rehash every stored object. Is called whenever the size of the
     * owned table reaches the threshold.
     */
    private void resize() {
        int newCapacity = table.length << 1;
        int oldLength = table.length;
        // At the maximum size the table stops growing and chains only get longer. The raised
        // threshold keeps add from calling resize again. newCapacity is read only in the other
        // branch.
        if (oldLength == MAX_CAPACITY) {
            // can't increase anymore
            threshold = Integer.MAX_VALUE;
        } else {
            @SuppressWarnings("unchecked")
            Entry<T>[] newTable = new Entry[newCapacity];
            Entry<T>[] oldTable = table;
            for (int j = 0; j < oldTable.length; j++) {
                Entry<T> e = oldTable[j];
                oldTable[j] = null;
                while (e != null) {
                    Entry<T> next = e.next;
                    // The stored hash is reused, so hashCode is not called again. Each entry stays
                    // in its slot or moves up by the old length: hash 59 sits in slot 11 of 16 and
                    // in slot 27 of 32. Entries are pushed onto the chain head, so a chain's order
                    // can reverse.
                    int index = e.hash & (newTable.length - 1);
                    e.next = newTable[index];
                    newTable[index] = e;
                    e = next;
                }
            }
            table = newTable;
            threshold = (int) (newCapacity * loadFactor);
        }
    }

    /**
     * Compute a hash of an object, used to compute an index in the table. Spreads the bits of
     * {@link Object#hashCode()} for better distribution and collision avoidance.
     *
     * @param object
     *            to compute hash for
     * @return the hash
     */
    private static int hash(Object object) {
        // A null object throws NullPointerException here, so null can be neither added nor looked
        // up.
        int h = object.hashCode();
        // Only the low bits choose the slot, so the higher bits of hashCode are folded down. This
        // keeps objects that differ only in high bits from always sharing a slot.
        h = h ^ (h >>> 20 ^ h >>> 12);
        return h ^ h >>> 7 ^ h >>> 4;
    }

    /**
     * Check if the two objects can be matched: the hashes must be equal, and the objects must be
     * the same reference or equal by {@link Object#equals(Object)}.
     *
     * @param hash
     *            of the searched {@code object}
     * @param object
     *            to compare
     * @param e
     *            entry to compare objects to
     * @return {@code true} if the hashes are equal and entry value is the same or equal, or
     *         {@code false} otherwise
     */
    private static boolean matches(int hash, Object object, Entry<?> e) {
        // The stored hash is compared first, so equals runs only for entries with the same hash.
        // It is called on the stored value with the searched object as argument.
        return hash == e.hash && (object == e.value || e.value.equals(object));
    }

    /**
     * Stores a single object in the set
     *
     * @param <T>
     *            type of object stored in this entry
     */
    static final class Entry<T> {
        /**
         * Value stored in the entry.
         */
        final T value;

        /**
         * Hash of the stored value.
         */
        final int hash;

        /**
         * Pointer to next entry in the linked list that resides at this entry.
         */
        Entry<T> next;

        /**
         * Create a new entry that stores the value with given hash and points to the next entry in
         * a linked list.
         *
         * @param value
         *            to store in this entry
         * @param hash
         *            of the stored value
         * @param next
         *            entry in the linked list
         */
        Entry(T value, int hash, Entry<T> next) {
            this.value = value;
            this.hash = hash;
            this.next = next;
        }

        /**
         * Return a string representation of this entry value.
         *
         * @return representation of the stored value
         */
        @Override
        public String toString() {
            return "Entry: h=" + hash + ", v='" + value + "'";
        }
    }

    /**
     * Return a string representation of objects stored in the set.
     *
     * @return representation of objects stored in the set
     */
    @Override
    public String toString() {
        TextBuilder buf = new TextBuilder();
        buf.append('{');
        boolean first = true;
        for (T entry : this) {
            if (!first) {
                buf.append(", ");
            }
            buf.append(entry);
            first = false;
        }
        buf.append('}');
        return buf.toString();
    }

    /**
     * Transform this set of objects into an array with given type.
     *
     * @param t
     *            type of objects stored in this set, i.e. class object of this type
     * @return array of objects stored in this set with same order from iterator
     */
    public T[] toArray(Class<T> t) {
        @SuppressWarnings("unchecked")
        T[] elements = (T[]) Array.newInstance(t, size);
        // size matches the number of entries the iterator yields because entries are never
        // removed.
        assert elements.length == size;
        int i = 0;
        for (T obj : this) {
            elements[i++] = obj;
        }
        return elements;
    }

    /**
     * Implementation of {@link Iterator} for {@link IdentitySet}. Will return stored objects one by
     * one in the order of indices in the table where the objects are stored.
     */
    final class EntryIterator implements Iterator<T> {
        /**
         * Index of the next stored object in the table.
         */
        private int index;

        /**
         * Pointer to next entry that this iterator produces.
         */
        private IdentitySet.Entry<T> next;

        /**
         * Set that owns this iterator.
         */
        private IdentitySet<T> owner;

        /**
         * Constructor of the iterator that iterates over the {@link #table} that stores the
         * objects.
         */
        public EntryIterator() {
            owner = IdentitySet.this;
            // Positions on the first occupied slot, so an empty set reports hasNext false from the
            // start.
            advance();
        }

        /**
         * We can advance if the next stored entry is not null.
         *
         * @return {@code true} if there is another entry to return, {@code false} otherwise
         */
        @Override
        public boolean hasNext() {
            return next != null;
        }

        /**
         * Return the next object from the set's indexed position.
         *
         * @return object that is stored in the set at the queried position
         */
        @Override
        public T next() {
            // Callers must check hasNext first; after the last element, next is null here.
            T value = next.value;
            next = next.next;
            // When a chain ends, step past the current slot before scanning for the next occupied
            // one.
            if (next == null) {
                index++;
                advance();
            }
            return value;
        }

        /**
         * Advance over the objects stored in the {@link #owner} set, moving the {@link #index} to
         * the next non-{@code null} element.
         */
        private void advance() {
            assert next == null;
            // Reads the owner's current table on each scan rather than a copy taken at
            // construction.
            while (index < owner.table.length) {
                next = owner.table[index];
                if (next != null) {
                    return;
                }
                index++;
            }
        }

        /**
         * Remove is not supported in this iterator.
         *
         * @throws UnsupportedOperationException
         *             always
         */
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Not supported in this iterator.
         *
         * @param action
         *            unused
         * @throws UnsupportedOperationException
         *             always
         */
        @Override
        public void forEachRemaining(Consumer<? super T> action) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public Iterator<T> iterator() {
        return new EntryIterator();
    }

    /**
     * Not supported by this set.
     *
     * @param action
     *            unused
     * @throws UnsupportedOperationException
     *             always
     */
    @Override
    public final void forEach(Consumer<? super T> action) {
        // Traversal goes through iterator, as the enhanced for loops in toString and toArray do.
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported by this set.
     *
     * @return never returns
     * @throws UnsupportedOperationException
     *             always
     */
    @Override
    public final Spliterator<T> spliterator() {
        throw new UnsupportedOperationException();
    }
}
