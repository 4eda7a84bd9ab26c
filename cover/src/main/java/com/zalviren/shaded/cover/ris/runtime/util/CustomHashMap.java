/*
 * Maps keys to values in a power-of-two array of singly linked buckets, picking a bucket by
 * masking a bit-spread hash code. put and computeIfAbsent prepend new entries and double the table
 * once the count reaches capacity times the load factor. Entries keep their spread hash, so
 * resizing never calls hashCode again. Keys can't be null, since hash calls hashCode on them, and
 * no single key can be removed; clear empties every bucket but keeps the table's length.
 */
package com.zalviren.shaded.cover.ris.runtime.util;

import java.util.function.Function;

/**
 * Minimal hash map with chained buckets and without removal of keys.
 */
public final class CustomHashMap<K, V> {

    private Entry<K, V>[] buckets;
    private int size;
    private int threshold;
    private final float loadFactor;

    @SuppressWarnings("unchecked")
    public CustomHashMap() {
        this(16, 0.75f);
    }

    public CustomHashMap(int initialCapacity) {
        this(initialCapacity, 0.75f);
    }

    @SuppressWarnings("unchecked")
    private CustomHashMap(int initialCapacity, float loadFactor) {
        if (initialCapacity < 0)
            throw new IllegalArgumentException("Illegal initial capacity: " +
                    initialCapacity);
        // Caps the request at 2^30, the largest power of two an int array length can take here.
        if (initialCapacity > 0x40000000)
            initialCapacity = 0x40000000;
        if (Float.isNaN(loadFactor))
            throw new IllegalArgumentException("Illegal load factor: " +
                    loadFactor);

        // Find a power of 2 >= initialCapacity
        int capacity = 1;
        // Rounds up to a power of two, e.g. 10 becomes 16 with threshold 12; a request of 0 gives
        // one bucket and threshold 0, so the first put already grows it.
        while (capacity < initialCapacity) {
            capacity <<= 1;
        }

        this.buckets = new Entry[capacity];
        this.loadFactor = loadFactor;
        this.threshold = (int) (capacity * loadFactor);
    }

    public final V get(K key) {
        int hash = hash(key);
        // Masking with length - 1 equals hash modulo length only because length is a power of two.
        int index = hash & (this.buckets.length - 1);
        Entry<K, V> head = this.buckets[index];
        for (Entry<K, V> entry = head; entry != null; entry = entry.next) {
            if (matches(hash, key, entry)) {
                return entry.value;
            }
        }
        return null;
    }

    public final void put(K key, V value) {
        int hash = hash(key);
        int index = hash & (this.buckets.length - 1);
        for (Entry<K, V> entry = this.buckets[index]; entry != null; entry = entry.next) {
            if (matches(hash, key, entry)) {
                entry.value = value;
                return;
            }
        }
        Entry<K, V> head = this.buckets[index];
        this.buckets[index] = new Entry<>(key, value, hash, head);
        // With 16 buckets and a 0.75 load factor the threshold is 12, so the 12th new key doubles
        // the table to 32 and raises the threshold to 24.
        if (++this.size >= this.threshold) {
            resize(this.buckets.length << 1);
        }
    }

    public final V computeIfAbsent(K key, Function<? super K, ? extends V> computeFunc) {
        int hash = hash(key);
        int index = hash & (this.buckets.length - 1);
        for (Entry<K, V> entry = this.buckets[index]; entry != null; entry = entry.next) {
            if (matches(hash, key, entry)) {
                return entry.value;
            }
        }
        Entry<K, V> head = this.buckets[index];
        // The function runs only for an absent key, and its result, null included, is stored; put
        // then searches the bucket again and may resize.
        V newValue = computeFunc.apply(key);
        put(key, newValue);
        return newValue;
    }

    public final void clear() {
        Entry<K, V>[] buckets = this.buckets;
        for (int i = 0, length = buckets.length; i < length; i++) {
            buckets[i] = null;
        }
        // The bucket array and threshold stay as they were, so a cleared map keeps its grown
        // capacity.
        this.size = 0;
    }

    private static int hash(Object key) {
        // A null key throws here, since hashCode is called directly.
        int h = key.hashCode();
        // Spread the higher bits into the lower ones
        h ^= (h >>> 20) ^ (h >>> 12);
        // Folds the high bits into the low ones, so keys whose hash codes differ only above the
        // mask still land in different buckets.
        return h ^ (h >>> 7) ^ (h >>> 4);
    }

    private static boolean matches(int hash, Object key, Entry<?, ?> entry) {
        // Comparing the stored hash first skips equals for most non-matching entries; equals is
        // then called on the stored key.
        return (hash == entry.hash &&
                (key == entry.key
                        || entry.key.equals(key)));
    }

    private void resize(int newCapacity) {
        int oldCapacity = this.buckets.length;
        // At 2^30 buckets the table stops growing, and the threshold becomes Integer.MAX_VALUE so
        // later puts never try again.
        if (oldCapacity == 0x40000000) {
            this.threshold = Integer.MAX_VALUE;
            return;
        }
        @SuppressWarnings("unchecked") Entry<K, V>[] newBuckets = new Entry[newCapacity];
        Entry<K, V>[] oldBuckets = this.buckets;
        for (int i = 0; i < oldBuckets.length; i++) {
            Entry<K, V> entry = oldBuckets[i];
            oldBuckets[i] = null;
            while (entry != null) {
                Entry<K, V> next = entry.next;
                int hash = entry.hash;
                int index = hash & (newBuckets.length - 1);
                // Each entry is prepended to its new chain, so the order within a bucket may
                // reverse; the cached hash picks the bucket without calling hashCode.
                entry.next = newBuckets[index];
                newBuckets[index] = entry;
                entry = next;
            }
        }
        this.buckets = newBuckets;
        this.threshold = (int) (newCapacity * this.loadFactor);
    }

    public final String toString() {
        return "size = " + this.size;
    }

    private static final class Entry<K, V> {

        final K key;
        V value;
        final int hash;
        Entry<K, V> next;

        Entry(K key, V value, int hash, Entry<K, V> next) {
            this.key = key;
            this.hash = hash;
            this.value = value;
            this.next = next;
        }

        public final String toString() {
            return "Entry: k='" + this.key + "', v='" + this.value + "', h=" + this.hash;
        }

    }
}
