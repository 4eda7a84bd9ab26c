/*
 * A chained hash set with add and contains but no removal. Values are spread-hashed, bucketed by
 * the low bits of a power-of-two table, and put at the head of their bucket's list. The table
 * doubles when size reaches threshold. Iteration walks buckets in index order and each chain from
 * its head, so order follows the hash layout, not insertion. Values must be non-null, because hash
 * calls hashCode on them.
 */
package com.zalviren.cover.ris.runtime.util;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;

public final class ObjectSet<T> implements Iterable<T> {
    private Node<T>[] table;
    private int size;
    private int threshold;
    private final float loadFactor;

    public ObjectSet() {
        this(16, 0.75f);
    }

    private ObjectSet(int initialCapacity, final float loadFactor) {
        if (Float.isNaN(loadFactor)) {
            throw new IllegalArgumentException("Illegal load factor: " + loadFactor);
        }
        this.table = (Node<T>[]) new Node[initialCapacity];
        this.loadFactor = loadFactor;
        // The default table of 16 starts with threshold 12, which is 16 * 0.75; later thresholds
        // are the new length times loadFactor.
        threshold = 12;
    }

    public final boolean contains(final T value) {
        final int hash = hash(value);
        final Node<T>[] tab = table;
        for (Node<T> node = tab[hash & tab.length - 1]; node != null; node = node.next) {
            if (matches(hash, value, node)) {
                return true;
            }
        }
        return false;
    }

    public final boolean add(final T value) {
        final int hash = hash(value);
        final int i = hash & table.length - 1;
        for (Node<T> node = table[i]; node != null; node = node.next) {
            if (matches(hash, value, node)) {
                // A duplicate leaves the set unchanged, and add returns false.
                return false;
            }
        }
        final Node<T> oldHead = table[i];
        table[i] = new Node<T>(value, hash, oldHead);
        if (++size >= threshold) {
            final Node<T>[] old = table;
            // At 2^30 buckets growth stops and threshold becomes Integer.MAX_VALUE, so the table
            // no longer grows.
            if (old.length == 1073741824) {
                threshold = Integer.MAX_VALUE;
            } else {
                final Node<T>[] newTab = (Node<T>[]) new Node[old.length << 1];
                // Nodes are relinked by stored hash into the doubled table: a value with hash 21
                // moves from bucket 5 of 16 to bucket 21 of 32, and nodes that share a new bucket
                // come out in reversed order.
                for (int j = 0; j < old.length; ++j) {
                    Node<T> e = old[j];
                    old[j] = null;
                    Node<T> next;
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
        return true;
    }

    // Spread the higher bits of the hash code into the low bits used for indexing
    private static int hash(final Object value) {
        int h = value.hashCode();
        h ^= (h >>> 20) ^ (h >>> 12);
        return h ^ (h >>> 7) ^ (h >>> 4);
    }

    private static boolean matches(final int hash, final Object value, final Node<?> node) {
        return hash == node.hash && (value == node.value || node.value.equals(value));
    }

    @Override
    public final String toString() {
        final TextBuilder sb = new TextBuilder();
        sb.append('{');
        boolean first = true;
        // Elements are joined with ", " inside braces in iteration order; e.g. a set of 1 and 2
        // prints {1, 2}, since their spread hashes are 1 and 2.
        for (final Object element : this) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(element);
        }
        sb.append('}');
        return sb.toString();
    }

    @Override
    public final Iterator<T> iterator() {
        return new SetIterator();
    }

    @Override
    public final void forEach(Consumer<? super T> theConsumer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Spliterator<T> spliterator() {
        throw new UnsupportedOperationException();
    }

    private static final class Node<T> {
        final T value;
        final int hash;
        Node<T> next;

        Node(final T value, final int hash, final Node<T> next) {
            this.value = value;
            this.hash = hash;
            this.next = next;
        }

        @Override
        public final String toString() {
            return "Entry: h=" + hash + ", v='" + value + "'";
        }
    }

    private final class SetIterator implements Iterator<T> {
        /**
         * index is the bucket being walked and current the node to return next; current is null
         * only once every bucket is exhausted.
         */
        private int index;
        private Node<T> current;

        public SetIterator() {
            // Positions on the first non-empty bucket, so hasNext is correct before the first
            // next.
            advance();
        }

        @Override
        public final boolean hasNext() {
            return current != null;
        }

        @Override
        public final T next() {
            // next does not check hasNext; calling it when exhausted throws NullPointerException.
            final T value = current.value;
            current = current.next;
            // At the end of a chain the cursor steps past that bucket before searching, so the
            // same bucket is not visited again.
            if (current == null) {
                ++index;
                advance();
            }
            return value;
        }

        // Moves to the first non-empty bucket starting at the current index
        private void advance() {
            assert current == null : String.format("Expected null entry but got %s", current);
            // advance reads the set's current table field, so the set must not be modified during
            // iteration, because add may replace the table.
            while (index < table.length) {
                current = table[index];
                if (current != null) {
                    break;
                }
                ++index;
            }
        }

        @Override
        public final void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public final void forEachRemaining(final Consumer<? super T> action) {
            throw new UnsupportedOperationException();
        }
    }
}
