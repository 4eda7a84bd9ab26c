package com.zalviren.shaded.cover.ris.runtime.util;

import com.zalviren.shaded.cover.ris.runtime.shadow.Shadow;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * A hash map that holds weak references to key objects and associates each of them with a
 * {@link Shadow} object.
 *
 * Similar to {@link java.util.WeakHashMap}: entries are {@link WeakReference}s registered with a
 * {@link ReferenceQueue}, so entries whose keys were garbage collected can be removed.
 *
 * The hash of the key object is computed once and stored along the entry.
 *
 * The table grows when the size reaches the threshold; if after removing collected entries the
 * map turns out to be small enough, the old table is kept instead.
 */
public final class ShadowMap {

    /**
     * Table where the shadow objects are stored in this map.
     */
    private Entry[] table;

    /**
     * Current size of the map.
     *
     * Should be only accessed while holding the map lock.
     */
    private int size;

    /**
     * Maximum size of a map before increasing the table capacity.
     */
    private int threshold;

    /**
     * LoadFactor of the map, a parameter that determines when to increase the capacity of the map.
     */
    private final float loadFactor;

    /**
     * Queue of entry references whose keys were collected and that are to be removed.
     */
    private final ReferenceQueue<Object> queue;

    /**
     * Default capacity of this map.
     */
    private static final int DEFAULT_CAPACITY = 16;

    /**
     * Maximum capacity of this map.
     */
    private static final int MAX_CAPACITY = 1 << 30;

    /**
     * Default load factor of this map.
     */
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;

    /**
     * Default constructor, sets the initial capacity and load factor, default values are
     * {@link #DEFAULT_CAPACITY} and {@link #DEFAULT_LOAD_FACTOR} respectively.
     */
    public ShadowMap() {
        this(DEFAULT_CAPACITY, DEFAULT_LOAD_FACTOR);
    }

    /**
     * Sets the initial capacity and load factor, always to {@link #DEFAULT_CAPACITY} and
     * {@link #DEFAULT_LOAD_FACTOR}.
     *
     * @param initialCapacity
     *            initial capacity of the map, not used
     * @param loadFactor
     *            load factor of the map, not used
     */
    private ShadowMap(int initialCapacity, float loadFactor) {
        if (Float.isNaN(DEFAULT_LOAD_FACTOR)) {
            throw new IllegalArgumentException("Illegal load factor: " + DEFAULT_LOAD_FACTOR);
        }
        int capacity = DEFAULT_CAPACITY;
        this.table = new Entry[capacity];
        this.loadFactor = DEFAULT_LOAD_FACTOR;
        threshold = (int) (capacity * DEFAULT_LOAD_FACTOR);
        queue = new ReferenceQueue<>();
    }

    /**
     * Return the shadow object for this key object, associated in this instance of the map. If no
     * shadow object exists, a new one is created and returned.
     *
     * @param object
     *            used to associate the shadow
     * @return the shadow object for the key object
     */
    public synchronized Shadow shadowFor(Object object) {
        assert object != null : "Key cannot be null, it may be confused with a cleared key";
        int hash = hash(object);
        // Purges collected entries before the lookup so stale entries are not scanned and size
        // stays current.
        Entry[] tab = table();
        int length = tab.length;
        int index = hash & (length - 1);
        for (Entry e = tab[index]; e != null; e = e.next) {
            // Keys match by reference only, paired with the identity hash, so equal but distinct
            // objects get separate shadows. A collected key reads as null and never matches, which
            // is why null keys are rejected above.
            if (object == e.get()) {
                return e.shadow;
            }
        }
        Shadow shadow = new Shadow(object);
        // Registering with the queue lets expunge find the entry once its key is collected.
        tab[index] = new Entry(object, shadow, queue, hash, tab[index]);
        ++size;
        if (size >= threshold) {
            resize();
        }
        return shadow;
    }

    /**
     * Force put a key and a shadow object into the map.
     *
     * @param key
     *            of the object used for association
     * @param shadow
     *            to associate
     */
    public synchronized void put(Object key, Shadow shadow) {
        assert key != null : "Key cannot be null, it may be confused with a cleared key";
        assert shadow != null : "Every object needs to have a shadow object";
        int hash = hash(key);
        Entry[] tab = table();
        int length = tab.length;
        int index = hash & (length - 1);
        for (Entry e = tab[index]; e != null; e = e.next) {
            if (key == e.get()) {
                // An existing key gets its shadow replaced instead of gaining a second entry.
                e.shadow = shadow;
                return;
            }
        }
        tab[index] = new Entry(key, shadow, queue, hash, tab[index]);
        ++size;
        if (size >= threshold) {
            resize();
        }
    }

    /**
     * Compute a hash of an object, used to compute an index in the table. Spreads the bits of
     * the identity hash code for better distribution and collision avoidance.
     *
     * @param object
     *            to compute hash for
     * @return the hash
     */
    private static int hash(Object object) {
        int h = System.identityHashCode(object);
        h = h ^ (h >>> 20 ^ h >>> 12);
        return h ^ h >>> 7 ^ h >>> 4;
    }

    /**
     * Remove the garbage collected entries starting from the pollable reference queue and purging
     * all discovered entries.
     */
    private void expunge() {
        Reference<?> r;
        // Reached only from synchronized methods, through table() and resize().
        while ((r = queue.poll()) != null) {
            synchronized (queue) {
                Entry e = (Entry) r;
                int hash = e.hash;
                int length = table.length;
                // The stored hash with the current length finds the slot the entry was last placed
                // in, since transfer rehashes into the current table.
                int index = hash & (length - 1);
                Entry prev = table[index];
                Entry p = prev;
                while (p != null) {
                    Entry next = p.next;
                    // size is lowered only when the entry is still linked, so an entry that
                    // transfer already dropped is not counted twice.
                    if (p == e) {
                        if (prev == e) {
                            table[index] = next;
                        } else {
                            prev.next = next;
                        }
                        e.next = null; // Help GC
                        e.shadow = null; // "Delete" value
                        size--;
                        break;
                    }
                    prev = p;
                    p = next;
                }
            }
        }
    }

    /**
     * Return the map table, while trying to remove any collected entries.
     *
     * @return the map table
     */
    private Entry[] table() {
        expunge();
        return table;
    }

    /**
     * Increase the capacity and rehash every stored object. Is called whenever the size of the
     * owned table reaches the threshold.
     */
    private void resize() {
        int newCapacity = table.length << 1;
        Entry[] oldTable = table();
        int oldLength = oldTable.length;
        // Raising the threshold stops further resize calls once the table cannot grow.
        if (oldLength == MAX_CAPACITY) {
            // can't increase anymore
            threshold = Integer.MAX_VALUE;
            return;
        }
        Entry[] newTable = new Entry[newCapacity];
        transfer(oldTable, newTable);
        table = newTable;
        // Transfer has already dropped entries with collected keys and lowered size. If at least
        // half the old threshold remains, the doubled table is kept; otherwise the entries move
        // back into the old table. With 16 slots and threshold 12, 6 or more live entries keep 32
        // slots with threshold 24. With 5 or fewer, the map stays at 16 slots with threshold 12.
        if (size >= threshold / 2) {
            threshold = (int) (newCapacity * loadFactor);
        } else {
            expunge();
            transfer(newTable, oldTable);
            table = oldTable;
        }
    }

    /**
     * Re-hash entries from the old table to the new table.
     *
     * @param oldTable
     *            with entries
     * @param newTable
     *            to transfer entries to with new indices
     */
    private void transfer(Entry[] oldTable, Entry[] newTable) {
        for (int j = 0; j < oldTable.length; ++j) {
            Entry e = oldTable[j];
            oldTable[j] = null;
            while (e != null) {
                Entry next = e.next;
                Object key = e.get();
                // A cleared key may still sit in the queue. When expunge polls it later it is no
                // longer in any chain, so size is not lowered twice.
                if (key == null) {
                    e.next = null; // Help GC
                    e.shadow = null; // "Delete" value
                    size--;
                } else {
                    int i = e.hash;
                    int index = i & (newTable.length - 1);
                    e.next = newTable[index];
                    newTable[index] = e;
                }
                e = next;
            }
        }
    }

    /**
     * Stores a single shadow object in the map
     */
    static final class Entry extends WeakReference<Object> {
        /**
         * Hash of the key object.
         */
        final int hash;

        /**
         * The value associated with the key, the shadow object.
         */
        Shadow shadow;

        /**
         * Pointer to next entry in the linked list that resides at this entry.
         */
        Entry next;

        /**
         * Create a new entry that weakly references the key with given hash and points to the
         * next entry in a linked list.
         *
         * @param key
         *            to use for equality by identity check (reference comparison)
         * @param shadow
         *            shadow object to associate with key object
         * @param q
         *            queue the weak reference is registered with
         * @param h
         *            hash of the key object
         * @param next
         *            entry in the linked list
         */
        Entry(Object key, Shadow shadow, ReferenceQueue<Object> q, int h, Entry next) {
            super(key, q);
            this.hash = h;
            this.shadow = shadow;
            this.next = next;
        }
    }

    @Override
    public String toString() {
        return "size = " + size;
    }
}
