/*
 * A chained hash map with get, put, computeIfAbsent and clear, but no removal or iteration. Keys
 * are spread-hashed and bucketed by the low bits of a power-of-two table, with new entries at the
 * head of each bucket's list. The table doubles once size reaches threshold. Keys must be
 * non-null, because hash calls hashCode on them.
 */
package com.zalviren.cover.ris.runtime.util;

import java.util.function.Function;

import javax.annotation.Nullable;

public final class ObjectMap<K, V> {
    private Entry<K, V>[] table;
    private int size;
    private int threshold;
    private final float loadFactor;

    public ObjectMap() {
        this(16, 0.75f);
    }

    private ObjectMap(int initialCapacity, final float loadFactor) {
        if (Float.isNaN(loadFactor)) {
            throw new IllegalArgumentException("Illegal load factor: " + loadFactor);
        }
        // Table length must stay a power of two for hash & (length - 1) indexing; the default 16
        // starts with threshold 12, which is 16 * 0.75.
        this.table = (Entry<K, V>[]) new Entry[initialCapacity];
        this.loadFactor = loadFactor;
        threshold = 12;
    }

    @Nullable
    public final V get(final K key) {
        final int hash = hash(key);
        final Entry<K, V>[] tab = table;
        for (Entry<K, V> node = tab[hash & tab.length - 1]; node != null; node = node.next) {
            if (matches(hash, key, node)) {
                return node.value;
            }
        }
        return null;
    }

    public final void put(final K key, final V value) {
        final int hash = hash(key);
        final int i = hash & table.length - 1;
        for (Entry<K, V> node = table[i]; node != null; node = node.next) {
            // An existing key only has its value replaced, so size and the table stay unchanged.
            if (matches(hash, key, node)) {
                node.value = value;
                return;
            }
        }
        final Entry<K, V> oldHead = table[i];
        table[i] = new Entry<K, V>(key, value, hash, oldHead);
        if (++size >= threshold) {
            final Entry<K, V>[] old = table;
            // At 2^30 buckets the table stops growing and threshold becomes Integer.MAX_VALUE, so
            // later inserts only lengthen chains.
            if (old.length == 1073741824) {
                threshold = Integer.MAX_VALUE;
                return;
            }
            final Entry<K, V>[] newTab = (Entry<K, V>[]) new Entry[old.length << 1];
            // Entries are relinked by their stored hash without calling hashCode again; an entry
            // with hash 21 moves from bucket 5 of 16 to bucket 21 of 32.
            for (int j = 0; j < old.length; ++j) {
                Entry<K, V> e = old[j];
                old[j] = null;
                Entry<K, V> next;
                for (; e != null; e = next) {
                    next = e.next;
                    final int newIndex = e.hash & newTab.length - 1;
                    e.next = newTab[newIndex];
                    newTab[newIndex] = e;
                }
            }
            table = newTab;
            threshold = (int) (newTab.length * loadFactor);
        }
    }

    public final V computeIfAbsent(final K key, final Function<? super K, ? extends V> mappingFunction) {
        final int hash = hash(key);
        final int i = hash & table.length - 1;
        for (Entry<K, V> first = table[i]; first != null; first = first.next) {
            if (matches(hash, key, first)) {
                return first.value;
            }
        }
        final V value;
        // A missing key is looked up again inside put; the function's result is stored even when
        // it is null, so later calls return it without calling the function again.
        put(key, value = mappingFunction.apply(key));
        return value;
    }

    public final void clear() {
        final Entry<K, V>[] tab = table;
        for (int i = 0; i < tab.length; ++i) {
            tab[i] = null;
        }
        // Table length and threshold are kept; only entries and size are reset.
        size = 0;
    }

    // Spread the higher bits of the hash code into the low bits used for indexing
    private static int hash(final Object key) {
        int h = key.hashCode();
        h ^= (h >>> 20) ^ (h >>> 12);
        return h ^ (h >>> 7) ^ (h >>> 4);
    }

    private static boolean matches(final int hash, final Object key, final Entry<?, ?> entry) {
        // Stored hashes are compared first, then identity, then equals on the stored key.
        return hash == entry.hash && (key == entry.key || entry.key.equals(key));
    }

    @Override
    public final String toString() {
        return "size = " + size;
    }

    private static final class Entry<K, V> {
        V value;
        final K key;
        final int hash;
        Entry<K, V> next;

        Entry(final K key, final V value, final int hash, final Entry<K, V> next) {
            this.key = key;
            this.hash = hash;
            this.value = value;
            this.next = next;
        }

        @Override
        public final String toString() {
            return "Entry: k='" + this.key + "', v='" + this.value + "', h=" + hash;
        }
    }
}
