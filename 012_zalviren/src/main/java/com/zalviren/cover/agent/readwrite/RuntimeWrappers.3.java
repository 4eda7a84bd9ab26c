package com.zalviren.cover.agent.readwrite;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.stream.IntStream;

/**
 * Static wrapper methods for maps, sorted and navigable maps, dictionaries, hashtables, bit sets
 * and arrays. Most wrappers record a virtual read or write on their receiver and then delegate to
 * the wrapped call; views returned by the wrapped call are recorded as aliases of the receiver.
 */
public final class RuntimeWrappers {

  public static <K, V> V map$put(Map<K, V> that, K key, V value) {
    // Every wrapper that records does so before delegating, so the access is logged even when the
    // wrapped call then throws, for example on a null key the map rejects.
    Runtime.recordVirtualWrite(that);
    return that.put(key, value);
  }

  public static <K, V> void map$putAll(Map<K, V> that, Map<? extends K, ? extends V> map) {
    // The receiver is recorded as written and the argument map only as read.
    Runtime.recordVirtualWrite(that);
    Runtime.recordVirtualRead(map);
    that.putAll(map);
  }

  public static <K, V> V map$putIfAbsent(Map<K, V> that, K key, V value) {
    // The write is recorded whether or not the key was already present, so a putIfAbsent that
    // changes nothing still counts as a write.
    Runtime.recordVirtualWrite(that);
    return that.putIfAbsent(key, value);
  }

  public static <K, V> V map$remove(Map<K, V> that, Object key) {
    Runtime.recordVirtualWrite(that);
    return that.remove(key);
  }

  public static <K, V> boolean map$remove(Map<K, V> that, Object key, Object value) {
    // Recorded as a write even when no entry matches and the call returns false.
    Runtime.recordVirtualWrite(that);
    return that.remove(key, value);
  }

  public static <K, V> V map$replace(Map<K, V> that, K key, V value) {
    Runtime.recordVirtualWrite(that);
    return that.replace(key, value);
  }

  public static <K, V> boolean map$replace(Map<K, V> that, K key, V oldValue, V newValue) {
    // Recorded as a write even when the current value differs from oldValue and nothing is
    // replaced.
    Runtime.recordVirtualWrite(that);
    return that.replace(key, oldValue, newValue);
  }

  public static <K, V> void map$replaceAll(Map<K, V> that, BiFunction<? super K, ? super V, ? extends V> function) {
    Runtime.recordVirtualWrite(that);
    that.replaceAll(function);
  }

  public static <K, V> int map$size(Map<K, V> that) {
    Runtime.recordVirtualRead(that);
    return that.size();
  }

  public static <K, V> Collection<V> map$values(Map<K, V> that) {
    Runtime.recordVirtualRead(that);
    // values() is a live view backed by the map, and removing through it changes the map, so the
    // view is recorded as an alias of the receiver.
    return Runtime.recordVirtualAlias(that.values(), that);
  }

  public static <K, V> boolean mapentry$equals(Map.Entry<K, V> that, Object o) {
    return that.equals(o);
  }

  public static <K, V> K mapentry$getKey(Map.Entry<K, V> that) {
    return that.getKey();
  }

  public static <K, V> V mapentry$getValue(Map.Entry<K, V> that) {
    return that.getValue();
  }

  public static <K, V> int mapentry$hashCode(Map.Entry<K, V> that) {
    return that.hashCode();
  }

  public static <K, V> V mapentry$setValue(Map.Entry<K, V> that, V newValue) {
    // The write is recorded on the entry, not on a map. Entries handed out by the navigable-map
    // wrappers were registered as aliases of their map.
    Runtime.recordVirtualWrite(that);
    return that.setValue(newValue);
  }

  public static <K, V> Comparator<? super K> map$comparator(SortedMap<K, V> that) {
    return that.comparator();
  }

  public static <K, V> K sortedmap$firstKey(SortedMap<K, V> that) {
    // On an empty map firstKey throws NoSuchElementException after the read is recorded. The
    // navigable firstEntry wrapper gets null instead.
    Runtime.recordVirtualRead(that);
    return that.firstKey();
  }

  public static <K, V> SortedMap<K, V> sortedmap$headMap(SortedMap<K, V> that, K toKey) {
    Runtime.recordVirtualRead(that);
    // headMap excludes toKey: on keys {1, 2, 3}, headMap(3) holds {1, 2}. The view stays backed by
    // the receiver, hence the alias.
    return Runtime.recordVirtualAlias(that.headMap(toKey), that);
  }

  public static <K, V> K sortedmap$lastKey(SortedMap<K, V> that) {
    Runtime.recordVirtualRead(that);
    return that.lastKey();
  }

  public static <K, V> SortedMap<K, V> sortedmap$subMap(SortedMap<K, V> that, K fromKey, K toKey) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.subMap(fromKey, toKey), that);
  }

  public static <K, V> SortedMap<K, V> sortedmap$tailMap(SortedMap<K, V> that, K fromKey) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.tailMap(fromKey), that);
  }

  public static <K, V> Map.Entry<K, V> navigablemap$ceilingEntry(NavigableMap<K, V> that, K key) {
    Runtime.recordVirtualRead(that);
    // ceilingEntry returns null when no key is at or above key, and that null is still passed to
    // recordVirtualAlias. The key-only variants return plain keys and are never aliased.
    return Runtime.recordVirtualAlias(that.ceilingEntry(key), that);
  }

  public static <K, V> K navigablemap$ceilingKey(NavigableMap<K, V> that, K key) {
    Runtime.recordVirtualRead(that);
    return that.ceilingKey(key);
  }

  public static <K, V> NavigableSet<K> navigablemap$descendingKeySet(NavigableMap<K, V> that) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.descendingKeySet(), that);
  }

  public static <K, V> NavigableMap<K, V> navigablemap$descendingMap(NavigableMap<K, V> that) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.descendingMap(), that);
  }

  public static <K, V> Map.Entry<K, V> navigablemap$firstEntry(NavigableMap<K, V> that) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.firstEntry(), that);
  }

  public static <K, V> K navigablemap$firstKey(NavigableMap<K, V> that) {
    Runtime.recordVirtualRead(that);
    return that.firstKey();
  }

  public static <K, V> Map.Entry<K, V> navigablemap$floorEntry(NavigableMap<K, V> that, K key) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.floorEntry(key), that);
  }

  public static <K, V> K navigablemap$floorKey(NavigableMap<K, V> that, K key) {
    Runtime.recordVirtualRead(that);
    return that.floorKey(key);
  }

  public static <K, V> NavigableMap<K, V> navigablemap$headMap(NavigableMap<K, V> that, K toKey, boolean inclusive) {
    // With inclusive true the bound is kept: on keys {1, 2, 3}, headMap(3, true) holds all three.
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.headMap(toKey, inclusive), that);
  }

  public static <K, V> Map.Entry<K, V> navigablemap$higherEntry(NavigableMap<K, V> that, K key) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.higherEntry(key), that);
  }

  public static <K, V> K navigablemap$higherKey(NavigableMap<K, V> that, K key) {
    Runtime.recordVirtualRead(that);
    return that.higherKey(key);
  }

  public static <K, V> Map.Entry<K, V> navigablemap$lastEntry(NavigableMap<K, V> that) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.lastEntry(), that);
  }

  public static <K, V> K navigablemap$lastKey(NavigableMap<K, V> that) {
    Runtime.recordVirtualRead(that);
    return that.lastKey();
  }

  public static <K, V> Map.Entry<K, V> navigablemap$lowerEntry(NavigableMap<K, V> that, K key) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.lowerEntry(key), that);
  }

  public static <K, V> K navigablemap$lowerKey(NavigableMap<K, V> that, K key) {
    Runtime.recordVirtualRead(that);
    return that.lowerKey(key);
  }

  public static <K, V> NavigableSet<K> navigablemap$navigableKeySet(NavigableMap<K, V> that) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.navigableKeySet(), that);
  }

  public static <K, V> Map.Entry<K, V> navigablemap$pollFirstEntry(NavigableMap<K, V> that) {
    // Polling removes the entry, so it is recorded as a write rather than a read. On an empty map
    // the call returns null, which is what reaches recordVirtualAlias.
    Runtime.recordVirtualWrite(that);
    return Runtime.recordVirtualAlias(that.pollFirstEntry(), that);
  }

  public static <K, V> Map.Entry<K, V> navigablemap$pollLastEntry(NavigableMap<K, V> that) {
    Runtime.recordVirtualWrite(that);
    return Runtime.recordVirtualAlias(that.pollLastEntry(), that);
  }

  public static <K, V> NavigableMap<K, V> navigablemap$subMap(
      NavigableMap<K, V> that,
      K fromKey,
      boolean fromInclusive,
      K toKey,
      boolean toInclusive) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(
        that.subMap(fromKey, fromInclusive, toKey, toInclusive), that);
  }

  public static <K, V> NavigableMap<K, V> navigablemap$tailMap(
      NavigableMap<K, V> that,
      K fromKey,
      boolean inclusive) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.tailMap(fromKey, inclusive), that);
  }

  public static <K, V> String abstractmap$toString(AbstractMap<K, V> that) {
    Runtime.recordVirtualRead(that);
    return that.toString();
  }

  public static <K extends Enum<K>, V> EnumMap<K, V> enummap$clone(EnumMap<K, V> that) {
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  public static <K extends Enum<K>, V> Object enummap$put(EnumMap<K, V> that, K key, V value) {
    Runtime.recordVirtualWrite(that);
    return that.put(key, value);
  }

  public static <K, V> Object hashmap$clone(HashMap<K, V> that) {
    // The clone is a new map, so only a read of the receiver is recorded and the result is not
    // aliased to it.
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  public static <K, V> Object treemap$clone(TreeMap<K, V> that) {
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  public static <K, V> Object identityhashmap$clone(IdentityHashMap<K, V> that) {
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  public static <K, V> Enumeration<V> dictionary$elements(Dictionary<K, V> that) {
    Runtime.recordVirtualRead(that);
    // Unlike map$values, the enumeration is returned without an alias record.
    return that.elements();
  }

  public static <K, V> V dictionary$get(Dictionary<K, V> that, Object key) {
    Runtime.recordVirtualRead(that);
    return that.get(key);
  }

  public static <K, V> boolean dictionary$isEmpty(Dictionary<K, V> that) {
    Runtime.recordVirtualRead(that);
    return that.isEmpty();
  }

  public static <K, V> Enumeration<K> dictionary$keys(Dictionary<K, V> that) {
    Runtime.recordVirtualRead(that);
    return that.keys();
  }

  public static <K, V> V dictionary$put(Dictionary<K, V> that, K key, V value) {
    Runtime.recordVirtualWrite(that);
    return that.put(key, value);
  }

  public static <K, V> V dictionary$remove(Dictionary<K, V> that, K key) {
    Runtime.recordVirtualWrite(that);
    return that.remove(key);
  }

  public static <K, V> int dictionary$size(Dictionary<K, V> that) {
    Runtime.recordVirtualRead(that);
    return that.size();
  }

  public static <K, V> Object hashtable$clone(Hashtable<K, V> that) {
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  public static <K, V> boolean hashtable$contains(Hashtable<K, V> that, K value) {
    Runtime.recordVirtualRead(that);
    // Hashtable.contains tests values, as containsValue does, not keys.
    return that.contains(value);
  }

  public static <K, V> String hashtable$toString(Hashtable<K, V> that) {
    Runtime.recordVirtualRead(that);
    return that.toString();
  }

  public static void bitset$and(BitSet that, BitSet set) {
    Runtime.recordVirtualWrite(that);
    Runtime.recordVirtualRead(set);
    that.and(set);
  }

  public static void bitset$andNot(BitSet that, BitSet set) {
    Runtime.recordVirtualWrite(that);
    Runtime.recordVirtualRead(set);
    that.andNot(set);
  }

  public static int bitset$cardinality(BitSet that) {
    Runtime.recordVirtualRead(that);
    return that.cardinality();
  }

  public static void bitset$clear(BitSet that) {
    Runtime.recordVirtualWrite(that);
    that.clear();
  }

  public static void bitset$clear(BitSet that, int index) {
    Runtime.recordVirtualWrite(that);
    that.clear(index);
  }

  public static void bitset$clear(BitSet that, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(that);
    that.clear(fromIndex, toIndex);
  }

  public static Object bitset$clone(BitSet that) {
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  public static boolean bitset$equals(BitSet that, Object obj) {
    Runtime.recordVirtualRead(that);
    // obj may be any object, including null or something other than a BitSet, and it is recorded
    // as read before equals runs.
    Runtime.recordVirtualRead(obj);
    return that.equals(obj);
  }

  public static void bitset$flip(BitSet that, int index) {
    Runtime.recordVirtualWrite(that);
    that.flip(index);
  }

  public static void bitset$flip(BitSet that, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(that);
    that.flip(fromIndex, toIndex);
  }

  public static boolean bitset$get(BitSet that, int index) {
    Runtime.recordVirtualRead(that);
    return that.get(index);
  }

  public static BitSet bitset$get(BitSet that, int fromIndex, int toIndex) {
    Runtime.recordVirtualRead(that);
    // Returns a new BitSet holding bits fromIndex (inclusive) to toIndex (exclusive), shifted down
    // to start at 0. For example, bits {2, 5} with get(2, 6) give {0, 3}. The result is not
    // aliased.
    return that.get(fromIndex, toIndex);
  }

  public static int bitset$hashCode(BitSet that) {
    return that.hashCode();
  }

  public static boolean bitset$intersects(BitSet that, BitSet set) {
    Runtime.recordVirtualRead(that);
    Runtime.recordVirtualRead(set);
    return that.intersects(set);
  }

  public static boolean bitset$isEmpty(BitSet that) {
    Runtime.recordVirtualRead(that);
    return that.isEmpty();
  }

  public static int bitset$length(BitSet that) {
    Runtime.recordVirtualRead(that);
    // length is the highest set bit plus one. With bits 3 and 10 set, length is 11 and cardinality
    // is 2. An empty set has length 0.
    return that.length();
  }

  public static int bitset$nextClearBit(BitSet that, int fromIndex) {
    Runtime.recordVirtualRead(that);
    return that.nextClearBit(fromIndex);
  }

  public static int bitset$nextSetBit(BitSet that, int fromIndex) {
    Runtime.recordVirtualRead(that);
    // Returns -1 when no bit at or after fromIndex is set. A negative fromIndex throws
    // IndexOutOfBoundsException after the read is recorded.
    return that.nextSetBit(fromIndex);
  }

  public static void bitset$or(BitSet that, BitSet set) {
    Runtime.recordVirtualWrite(that);
    Runtime.recordVirtualRead(set);
    that.or(set);
  }

  public static int bitset$previousClearBit(BitSet that, int fromIndex) {
    Runtime.recordVirtualRead(that);
    return that.previousClearBit(fromIndex);
  }

  public static int bitset$previousSetBit(BitSet that, int fromIndex) {
    Runtime.recordVirtualRead(that);
    // fromIndex -1 is accepted and returns -1. Anything below -1 throws IndexOutOfBoundsException.
    return that.previousSetBit(fromIndex);
  }

  public static void bitset$set(BitSet that, int index) {
    Runtime.recordVirtualWrite(that);
    that.set(index);
  }

  public static void bitset$set(BitSet that, int index, boolean value) {
    Runtime.recordVirtualWrite(that);
    that.set(index, value);
  }

  public static void bitset$set(BitSet that, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(that);
    that.set(fromIndex, toIndex);
  }

  public static void bitset$set(BitSet that, int fromIndex, int toIndex, boolean value) {
    Runtime.recordVirtualWrite(that);
    that.set(fromIndex, toIndex, value);
  }

  public static int bitset$size(BitSet that) {
    Runtime.recordVirtualRead(that);
    return that.size();
  }

  public static IntStream bitset$stream(BitSet that) {
    Runtime.recordVirtualRead(that);
    // The read is recorded once, when the stream is created, not as its elements are consumed.
    return that.stream();
  }

  public static byte[] bitset$toByteArray(BitSet that) {
    Runtime.recordVirtualRead(that);
    return that.toByteArray();
  }

  public static long[] bitset$toLongArray(BitSet that) {
    Runtime.recordVirtualRead(that);
    return that.toLongArray();
  }

  public static String bitset$toString(BitSet that) {
    Runtime.recordVirtualRead(that);
    return that.toString();
  }

  public static void bitset$xor(BitSet that, BitSet set) {
    Runtime.recordVirtualWrite(that);
    Runtime.recordVirtualRead(set);
    that.xor(set);
  }

  public static int static$$java__util__Arrays$$binarySearch(byte[] a, byte key) {
    Runtime.recordVirtualRead(a);
    // The array must be sorted. A missing key yields -(insertion point) - 1, so searching 4 in {1,
    // 3, 5} gives -3.
    return Arrays.binarySearch(a, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(byte[] a, int fromIndex, int toIndex, byte key) {
    Runtime.recordVirtualRead(a);
    // Ranged searches cover fromIndex inclusive to toIndex exclusive but record a read of the
    // whole array. fromIndex greater than toIndex throws IllegalArgumentException.
    return Arrays.binarySearch(a, fromIndex, toIndex, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(char[] a, char key) {
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(char[] a, int fromIndex, int toIndex, char key) {
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, fromIndex, toIndex, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(double[] a, double key) {
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(double[] a, int fromIndex, int toIndex, double key) {
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, fromIndex, toIndex, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(float[] a, float key) {
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(float[] a, int fromIndex, int toIndex, float key) {
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, fromIndex, toIndex, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(int[] a, int key) {
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(int[] a, int fromIndex, int toIndex, int key) {
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, fromIndex, toIndex, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(long[] a, long key) {
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(long[] a, int fromIndex, int toIndex, long key) {
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, fromIndex, toIndex, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(Object[] a, Object key) {
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(Object[] a, int fromIndex, int toIndex, Object key) {
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, fromIndex, toIndex, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(short[] a, short key) {
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(short[] a, int fromIndex, int toIndex, short key) {
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, fromIndex, toIndex, key);
  }

  public static <T> int static$$java__util__Arrays$$binarySearch(T[] a, T key, Comparator<T> c) {
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, key, c);
  }

  public static <T> int static$$java__util__Arrays$$binarySearch(T[] a, int fromIndex, int toIndex, T key, Comparator<T> c) {
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, fromIndex, toIndex, key, c);
  }

  public static <T> boolean[] static$$java__util__Arrays$$copyOf(boolean[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    // The copy is a new array and is not aliased. A larger newLength pads with default values, so
    // copyOf({1, 2}, 4) gives {1, 2, 0, 0}. A negative newLength throws
    // NegativeArraySizeException.
    return Arrays.copyOf(original, newLength);
  }

  public static byte[] static$$java__util__Arrays$$copyOf(byte[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOf(original, newLength);
  }

  public static char[] static$$java__util__Arrays$$copyOf(char[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOf(original, newLength);
  }

  public static double[] static$$java__util__Arrays$$copyOf(double[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOf(original, newLength);
  }

  public static float[] static$$java__util__Arrays$$copyOf(float[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOf(original, newLength);
  }

  public static int[] static$$java__util__Arrays$$copyOf(int[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOf(original, newLength);
  }

  public static long[] static$$java__util__Arrays$$copyOf(long[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOf(original, newLength);
  }

  public static short[] static$$java__util__Arrays$$copyOf(short[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOf(original, newLength);
  }

  public static <T> T[] static$$java__util__Arrays$$copyOf(T[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOf(original, newLength);
  }

  public static <T, U> T[] static$$java__util__Arrays$$copyOf(
      U[] original,
      int newLength,
      Class<? extends T[]> newType) {
    Runtime.recordVirtualRead(original);
    // Elements not assignable to the component type of newType make the copy throw
    // ArrayStoreException.
    return Arrays.copyOf(original, newLength, newType);
  }

  public static byte[] static$$java__util__Arrays$$copyOfRange(byte[] original, int from, int to) {
    Runtime.recordVirtualRead(original);
    // to may exceed the array length, and the copy is padded with defaults, so copyOfRange({1, 2,
    // 3}, 1, 5) gives {2, 3, 0, 0}. from greater than to throws IllegalArgumentException.
    return Arrays.copyOfRange(original, from, to);
  }
}
