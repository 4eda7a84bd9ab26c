package com.zalviren.cover.agent.readwrite;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TransferQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static wrapper methods that forward calls on concurrent maps, queues, deques, and atomic types
 * to the underlying object, recording reads and writes through the Runtime helpers.
 */
public final class RuntimeWrappers {
	
/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceToLong (JLjava/util/function/ToLongBiFunction;JLjava/util/function/LongBinaryOperator;)J
	 *
	 */
	public static <K,V,U> long concurrenthashmap$reduceToLong(final ConcurrentHashMap<K,V> that, long par, java.util.function.ToLongBiFunction<? super K,? super V> f, long init, java.util.function.LongBinaryOperator g) {
		// par is the parallelism threshold. Long.MAX_VALUE keeps the work on the calling thread,
		// while small values let f and g run on common ForkJoinPool threads. The read is recorded
		// once on the caller before any element is visited. An empty map returns init, so init
		// should be the identity of g. Example: {a=1, b=2} with f = (k, v) -> v, init 0 and g =
		// Long::sum gives 3.
		Runtime.recordVirtualRead(that);
		return that.reduceToLong(par, f, init, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceToInt (JLjava/util/function/ToIntBiFunction;ILjava/util/function/IntBinaryOperator;)I
	 *
	 */
	public static <K,V,U> int concurrenthashmap$reduceToInt(final ConcurrentHashMap<K,V> that, long par, java.util.function.ToIntBiFunction<? super K,? super V> f, int init, java.util.function.IntBinaryOperator g) {
		Runtime.recordVirtualRead(that);
		return that.reduceToInt(par, f, init, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.forEachKey (JLjava/util/function/Consumer;)V
	 *
	 */
	public static <K,V> void concurrenthashmap$forEachKey(final ConcurrentHashMap<K,V> that, long par, java.util.function.Consumer<? super K> f) {
		Runtime.recordVirtualRead(that);
		that.forEachKey(par, f);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.forEachKey (JLjava/util/function/Function;Ljava/util/function/Consumer;)V
	 *
	 */
	public static <K,V,U> void concurrenthashmap$forEachKey(final ConcurrentHashMap<K,V> that, long par, java.util.function.Function<? super K,? extends U> f, java.util.function.Consumer<? super U> g) {
		Runtime.recordVirtualRead(that);
		that.forEachKey(par, f, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.searchKeys (JLjava/util/function/Function;)Ljava/lang/Object;
	 *
	 */
	public static <K,V,U> U concurrenthashmap$searchKeys(final ConcurrentHashMap<K,V> that, long par, java.util.function.Function<? super K,? extends U> f) {
		// Returns the first non-null result of f in no fixed order, or null if there is none. The
		// search may stop early, but the whole map is still recorded as read.
		Runtime.recordVirtualRead(that);
		return that.searchKeys(par, f);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceKeys (JLjava/util/function/BiFunction;)Ljava/lang/Object;
	 *
	 */
	public static <K,V> K concurrenthashmap$reduceKeys(final ConcurrentHashMap<K,V> that, long par, java.util.function.BiFunction<? super K,? super K,? extends K> f) {
		// Returns null on an empty map.
		Runtime.recordVirtualRead(that);
		return that.reduceKeys(par, f);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceKeys (JLjava/util/function/Function;Ljava/util/function/BiFunction;)Ljava/lang/Object;
	 *
	 */
	public static <K,V,U> U concurrenthashmap$reduceKeys(final ConcurrentHashMap<K,V> that, long par, java.util.function.Function<? super K,? extends U> f, java.util.function.BiFunction<? super U,? super U,? extends U> g) {
		// Keys for which f gives null are skipped. The result is null if the map is empty or every
		// result is null.
		Runtime.recordVirtualRead(that);
		return that.reduceKeys(par, f, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceKeysToDouble (JLjava/util/function/ToDoubleFunction;DLjava/util/function/DoubleBinaryOperator;)D
	 *
	 */
	public static <K,V,U> double concurrenthashmap$reduceKeysToDouble(final ConcurrentHashMap<K,V> that, long par, java.util.function.ToDoubleFunction<? super K> f, double init, java.util.function.DoubleBinaryOperator g) {
		Runtime.recordVirtualRead(that);
		return that.reduceKeysToDouble(par, f, init, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceKeysToLong (JLjava/util/function/ToLongFunction;JLjava/util/function/LongBinaryOperator;)J
	 *
	 */
	public static <K,V,U> long concurrenthashmap$reduceKeysToLong(final ConcurrentHashMap<K,V> that, long par, java.util.function.ToLongFunction<? super K> f, long init, java.util.function.LongBinaryOperator g) {
		Runtime.recordVirtualRead(that);
		return that.reduceKeysToLong(par, f, init, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceKeysToInt (JLjava/util/function/ToIntFunction;ILjava/util/function/IntBinaryOperator;)I
	 *
	 */
	public static <K,V,U> int concurrenthashmap$reduceKeysToInt(final ConcurrentHashMap<K,V> that, long par, java.util.function.ToIntFunction<? super K> f, int init, java.util.function.IntBinaryOperator g) {
		Runtime.recordVirtualRead(that);
		return that.reduceKeysToInt(par, f, init, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.forEachValue (JLjava/util/function/Consumer;)V
	 *
	 */
	public static <K,V> void concurrenthashmap$forEachValue(final ConcurrentHashMap<K,V> that, long par, java.util.function.Consumer<? super V> f) {
		Runtime.recordVirtualRead(that);
		that.forEachValue(par, f);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.forEachValue (JLjava/util/function/Function;Ljava/util/function/Consumer;)V
	 *
	 */
	public static <K,V,U> void concurrenthashmap$forEachValue(final ConcurrentHashMap<K,V> that, long par, java.util.function.Function<? super V,? extends U> f, java.util.function.Consumer<? super U> g) {
		Runtime.recordVirtualRead(that);
		that.forEachValue(par, f, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.searchValues (JLjava/util/function/Function;)Ljava/lang/Object;
	 *
	 */
	public static <K,V,U> U concurrenthashmap$searchValues(final ConcurrentHashMap<K,V> that, long par, java.util.function.Function<? super V,? extends U> f) {
		Runtime.recordVirtualRead(that);
		return that.searchValues(par, f);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceValues (JLjava/util/function/BiFunction;)Ljava/lang/Object;
	 *
	 */
	public static <K,V> V concurrenthashmap$reduceValues(final ConcurrentHashMap<K,V> that, long par, java.util.function.BiFunction<? super V,? super V,? extends V> f) {
		Runtime.recordVirtualRead(that);
		return that.reduceValues(par, f);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceValues (JLjava/util/function/Function;Ljava/util/function/BiFunction;)Ljava/lang/Object;
	 *
	 */
	public static <K,V,U> U concurrenthashmap$reduceValues(final ConcurrentHashMap<K,V> that, long par, java.util.function.Function<? super V,? extends U> f, java.util.function.BiFunction<? super U,? super U,? extends U> g) {
		Runtime.recordVirtualRead(that);
		return that.reduceValues(par, f, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceValuesToDouble (JLjava/util/function/ToDoubleFunction;DLjava/util/function/DoubleBinaryOperator;)D
	 *
	 */
	public static <K,V,U> double concurrenthashmap$reduceValuesToDouble(final ConcurrentHashMap<K,V> that, long par, java.util.function.ToDoubleFunction<? super V> f, double init, java.util.function.DoubleBinaryOperator g) {
		Runtime.recordVirtualRead(that);
		return that.reduceValuesToDouble(par, f, init, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceValuesToLong (JLjava/util/function/ToLongFunction;JLjava/util/function/LongBinaryOperator;)J
	 *
	 */
	public static <K,V,U> long concurrenthashmap$reduceValuesToLong(final ConcurrentHashMap<K,V> that, long par, java.util.function.ToLongFunction<? super V> f, long init, java.util.function.LongBinaryOperator g) {
		Runtime.recordVirtualRead(that);
		return that.reduceValuesToLong(par, f, init, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceValuesToInt (JLjava/util/function/ToIntFunction;ILjava/util/function/IntBinaryOperator;)I
	 *
	 */
	public static <K,V,U> int concurrenthashmap$reduceValuesToInt(final ConcurrentHashMap<K,V> that, long par, java.util.function.ToIntFunction<? super V> f, int init, java.util.function.IntBinaryOperator g) {
		Runtime.recordVirtualRead(that);
		return that.reduceValuesToInt(par, f, init, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.forEachEntry (JLjava/util/function/Consumer;)V
	 *
	 */
	public static <K,V> void concurrenthashmap$forEachEntry(final ConcurrentHashMap<K,V> that, long par, java.util.function.Consumer<? super Map.Entry<K,V>> f) {
		Runtime.recordVirtualRead(that);
		that.forEachEntry(par, f);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.forEachEntry (JLjava/util/function/Function;Ljava/util/function/Consumer;)V
	 *
	 */
	public static <K,V,U> void concurrenthashmap$forEachEntry(final ConcurrentHashMap<K,V> that, long par, java.util.function.Function<Map.Entry<K,V>,? extends U> f, java.util.function.Consumer<? super U> g) {
		Runtime.recordVirtualRead(that);
		that.forEachEntry(par, f, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.searchEntries (JLjava/util/function/Function;)Ljava/lang/Object;
	 *
	 */
	public static <K,V,U> U concurrenthashmap$searchEntries(final ConcurrentHashMap<K,V> that, long par, java.util.function.Function<Map.Entry<K,V>,? extends U> f) {
		// Same search rules as searchKeys, with f given each entry.
		Runtime.recordVirtualRead(that);
		return that.searchEntries(par, f);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceEntries (JLjava/util/function/BiFunction;)Ljava/util/Map$Entry;
	 *
	 */
	public static <K,V> Map.Entry<K,V> concurrenthashmap$reduceEntries(final ConcurrentHashMap<K,V> that, long par, java.util.function.BiFunction<Map.Entry<K,V>,Map.Entry<K,V>,? extends Map.Entry<K,V>> f) {
		Runtime.recordVirtualRead(that);
		// The entry from reduceEntries is passed through recordVirtualAlias with that, so later
		// use of the entry can be tied back to the map. On an empty map the result is null and
		// still goes through recordVirtualAlias.
		return Runtime.recordVirtualAlias(that.reduceEntries(par, f), that);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceEntries (JLjava/util/function/Function;Ljava/util/function/BiFunction;)Ljava/lang/Object;
	 *
	 */
	public static <K,V,U> U concurrenthashmap$reduceEntries(final ConcurrentHashMap<K,V> that, long par, java.util.function.Function<Map.Entry<K,V>,? extends U> f, java.util.function.BiFunction<? super U,? super U,? extends U> g) {
		Runtime.recordVirtualRead(that);
		// This variant returns a value built by f and g, not an entry of the map, so it is
		// returned without an alias.
		return that.reduceEntries(par, f, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceEntriesToDouble (JLjava/util/function/ToDoubleFunction;DLjava/util/function/DoubleBinaryOperator;)D
	 *
	 */
	public static <K,V,U> double concurrenthashmap$reduceEntriesToDouble(final ConcurrentHashMap<K,V> that, long par, java.util.function.ToDoubleFunction<Map.Entry<K,V>> f, double init, java.util.function.DoubleBinaryOperator g) {
		Runtime.recordVirtualRead(that);
		return that.reduceEntriesToDouble(par, f, init, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceEntriesToLong (JLjava/util/function/ToLongFunction;JLjava/util/function/LongBinaryOperator;)J
	 *
	 */
	public static <K,V,U> long concurrenthashmap$reduceEntriesToLong(final ConcurrentHashMap<K,V> that, long par, java.util.function.ToLongFunction<Map.Entry<K,V>> f, long init, java.util.function.LongBinaryOperator g) {
		Runtime.recordVirtualRead(that);
		return that.reduceEntriesToLong(par, f, init, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceEntriesToInt (JLjava/util/function/ToIntFunction;ILjava/util/function/IntBinaryOperator;)I
	 *
	 */
	public static <K,V,U> int concurrenthashmap$reduceEntriesToInt(final ConcurrentHashMap<K,V> that, long par, java.util.function.ToIntFunction<Map.Entry<K,V>> f, int init, java.util.function.IntBinaryOperator g) {
		Runtime.recordVirtualRead(that);
		return that.reduceEntriesToInt(par, f, init, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap$KeySetView.getMap ()Ljava/util/concurrent/ConcurrentHashMap;
	 *
	 */
	public static <K,V> ConcurrentHashMap<K,V> keysetview$getMap(final ConcurrentHashMap.KeySetView<K,V> that) {
		return that.getMap();
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap$KeySetView.getMappedValue ()Ljava/lang/Object;
	 *
	 */
	public static <K,V> V keysetview$getMappedValue(final ConcurrentHashMap.KeySetView<K,V> that) {
		// getMappedValue is null when the view was made without a default value.
		Runtime.recordVirtualRead(that);
		return that.getMappedValue();
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap$KeySetView.toString ()Ljava/lang/String;
	 *
	 */
	public static <K,V> String keysetview$toString(final ConcurrentHashMap.KeySetView<K,V> that) {
		// toString walks the keys, so it counts as a read of the view.
		Runtime.recordVirtualRead(that);
		return that.toString();
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentNavigableMap.descendingMap ()Ljava/util/concurrent/ConcurrentNavigableMap;
	 *
	 */
	public static <K,V> ConcurrentNavigableMap<K,V> ConcurrentNavigableMap$descendingMap(final ConcurrentNavigableMap<K,V> that) {
		Runtime.recordVirtualRead(that);
		// descendingMap is a live view backed by that, not a copy, so it is aliased to that.
		// Changes made through the view change the original map.
		return Runtime.recordVirtualAlias(that.descendingMap(), that);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentNavigableMap.headMap (Ljava/lang/Object;)Ljava/util/concurrent/ConcurrentNavigableMap;
	 *
	 */
	public static <K,V> ConcurrentNavigableMap<K,V> ConcurrentNavigableMap$headMap(final ConcurrentNavigableMap<K,V> that, K key) {
		Runtime.recordVirtualRead(that);
		// Live view of the keys strictly below key, aliased like descendingMap.
		return Runtime.recordVirtualAlias(that.headMap(key), that);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentNavigableMap.headMap (Ljava/lang/Object;Z)Ljava/util/concurrent/ConcurrentNavigableMap;
	 *
	 */
	public static <K,V> ConcurrentNavigableMap<K,V> ConcurrentNavigableMap$headMap(final ConcurrentNavigableMap<K,V> that, K key, boolean incl) {
		Runtime.recordVirtualRead(that);
		// incl decides whether key itself belongs to the view.
		return Runtime.recordVirtualAlias(that.headMap(key, incl), that);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentNavigableMap.keySet ()Ljava/util/NavigableSet;
	 *
	 */
	public static <K,V> NavigableSet<K> ConcurrentNavigableMap$keySet(final ConcurrentNavigableMap<K,V> that) {
		Runtime.recordVirtualRead(that);
		// For a ConcurrentNavigableMap, keySet returns the same kind of live NavigableSet view as
		// navigableKeySet, so both are aliased.
		return Runtime.recordVirtualAlias(that.keySet(), that);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentNavigableMap.navigableKeySet ()Ljava/util/NavigableSet;
	 *
	 */
	public static <K,V> NavigableSet<K> ConcurrentNavigableMap$navigableKeySet(final ConcurrentNavigableMap<K,V> that) {
		Runtime.recordVirtualRead(that);
		return Runtime.recordVirtualAlias(that.navigableKeySet(), that);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentNavigableMap.subMap (Ljava/lang/Object;Ljava/lang/Object;)Ljava/util/concurrent/ConcurrentNavigableMap;
	 *
	 */
	public static <K,V> ConcurrentNavigableMap<K,V> ConcurrentNavigableMap$subMap(final ConcurrentNavigableMap<K,V> that, K from, K to) {
		Runtime.recordVirtualRead(that);
		// from is inclusive and to is exclusive. If from is greater than to, the library throws
		// IllegalArgumentException, but the read is already recorded.
		return Runtime.recordVirtualAlias(that.subMap(from, to), that);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentNavigableMap.subMap (Ljava/lang/Object;ZLjava/lang/Object;Z)Ljava/util/concurrent/ConcurrentNavigableMap;
	 *
	 */
	public static <K,V> ConcurrentNavigableMap<K,V> ConcurrentNavigableMap$subMap(final ConcurrentNavigableMap<K,V> that, K from, boolean fromIncl, K to, boolean toIncl) {
		Runtime.recordVirtualRead(that);
		return Runtime.recordVirtualAlias(that.subMap(from, fromIncl, to, toIncl), that);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentNavigableMap.tailMap (Ljava/lang/Object;)Ljava/util/concurrent/ConcurrentNavigableMap;
	 *
	 */
	public static <K,V> ConcurrentNavigableMap<K,V> ConcurrentNavigableMap$tailMap(final ConcurrentNavigableMap<K,V> that, K key) {
		Runtime.recordVirtualRead(that);
		// Live view of the keys at or above key, so key itself is included.
		return Runtime.recordVirtualAlias(that.tailMap(key), that);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentNavigableMap.tailMap (Ljava/lang/Object;Z)Ljava/util/concurrent/ConcurrentNavigableMap;
	 *
	 */
	public static <K,V> ConcurrentNavigableMap<K,V> ConcurrentNavigableMap$tailMap(final ConcurrentNavigableMap<K,V> that, K key, boolean incl) {
		Runtime.recordVirtualRead(that);
		return Runtime.recordVirtualAlias(that.tailMap(key, incl), that);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentSkipListMap.clone ()Ljava/util/concurrent/ConcurrentSkipListMap;
	 *
	 */
	public static <K,V> ConcurrentSkipListMap<K,V> concurrentskiplistmap$clone(final ConcurrentSkipListMap<K,V> that) {
		Runtime.recordVirtualRead(that);
		// clone is a shallow copy with its own structure, so it is not aliased. Later changes to
		// the clone leave that untouched, although keys and values stay shared.
		return that.clone();
	}
	
	/**
	 * desc: java/util/concurrent/BlockingQueue.put (Ljava/lang/Object;)V
	 *
	 */
	public static <T> void blockingqueue$put(final BlockingQueue<T> that, T val) throws InterruptedException {
		// The write is recorded before put runs, so it stands even when put blocks on a full queue
		// or is interrupted. A recorded write marks a call that may change the queue, not proof
		// that it did.
		Runtime.recordVirtualWrite(that);
		that.put(val);
	}
	
	/**
	 * desc: java/util/concurrent/BlockingQueue.offer (Ljava/lang/Object;JLjava/util/concurrent/TimeUnit;)Z
	 *
	 */
	public static <T> boolean blockingqueue$offer(final BlockingQueue<T> that, T val, long timeout, TimeUnit timeoutUnit) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		return that.offer(val, timeout, timeoutUnit);
	}
	
	/**
	 * desc: java/util/concurrent/BlockingQueue.take ()Ljava/lang/Object;
	 *
	 */
	public static <T> T blockingqueue$take(final BlockingQueue<T> that) throws InterruptedException {
		// take removes the head, so it counts as a write, not a read. It is recorded before take
		// blocks on an empty queue.
		Runtime.recordVirtualWrite(that);
		return that.take();
	}
	
	/**
	 * desc: java/util/concurrent/BlockingQueue.poll (JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;
	 *
	 */
	public static <T> T blockingqueue$poll(final BlockingQueue<T> that, long timeout, TimeUnit timeoutUnit) throws InterruptedException {
		// Still recorded as a write when the timeout elapses and null comes back with the queue
		// unchanged.
		Runtime.recordVirtualWrite(that);
		return that.poll(timeout, timeoutUnit);
	}
	
	/**
	 * desc: java/util/concurrent/BlockingQueue.remainingCapacity ()I
	 *
	 */
	public static <T> int blockingqueue$remainingCapacity(final BlockingQueue<T> that) {
		return that.remainingCapacity();
	}
	
	/**
	 * desc: java/util/concurrent/BlockingQueue.drainTo (Ljava/util/Collection;)I
	 *
	 */
	public static <T> int blockingqueue$drainTo(final BlockingQueue<T> that, Collection<? super T> to) {
		// drainTo moves elements out of that and into to, so both are recorded as written. The
		// records are made even when no element moves.
		Runtime.recordVirtualWrite(that);
		Runtime.recordVirtualWrite(to);
		return that.drainTo(to);
	}
	
	/**
	 * desc: java/util/concurrent/BlockingQueue.drainTo (Ljava/util/Collection;I)I
	 *
	 */
	public static <T> int blockingqueue$drainTo(final BlockingQueue<T> that, Collection<? super T> to, int num) {
		// num caps how many elements move. Both writes are recorded whatever num allows.
		Runtime.recordVirtualWrite(that);
		Runtime.recordVirtualWrite(to);
		return that.drainTo(to, num);
	}
	
	/**
	 * desc: java/util/concurrent/BlockingDeque.putFirst (Ljava/lang/Object;)V
	 *
	 */
	public static <T> void blockingdeque$putFirst(final BlockingDeque<T> that, T val) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		that.putFirst(val);
	}
	
	/**
	 * desc: java/util/concurrent/BlockingDeque.putLast (Ljava/lang/Object;)V
	 *
	 */
	public static <T> void blockingdeque$putLast(final BlockingDeque<T> that, T val) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		that.putLast(val);
	}
	
	/**
	 * desc: java/util/concurrent/BlockingDeque.offerFirst (Ljava/lang/Object;JLjava/util/concurrent/TimeUnit;)Z
	 *
	 */
	public static <T> boolean blockingdeque$offerFirst(final BlockingDeque<T> that, T val, long timeout, TimeUnit timeoutUnit) throws InterruptedException {
		// Recorded as a write even when the deque stays full and false comes back after the
		// timeout.
		Runtime.recordVirtualWrite(that);
		return that.offerFirst(val, timeout, timeoutUnit);
	}
	
	/**
	 * desc: java/util/concurrent/BlockingDeque.offerLast (Ljava/lang/Object;JLjava/util/concurrent/TimeUnit;)Z
	 *
	 */
	public static <T> boolean blockingdeque$offerLast(final BlockingDeque<T> that, T val, long timeout, TimeUnit timeoutUnit) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		return that.offerLast(val, timeout, timeoutUnit);
	}
	
	/**
	 * desc: java/util/concurrent/BlockingDeque.takeFirst ()Ljava/lang/Object;
	 *
	 */
	public static <T> T blockingdeque$takeFirst(final BlockingDeque<T> that) throws InterruptedException {
		// takeFirst removes an element, so it is a write.
		Runtime.recordVirtualWrite(that);
		return that.takeFirst();
	}
	
	/**
	 * desc: java/util/concurrent/BlockingDeque.takeLast ()Ljava/lang/Object;
	 *
	 */
	public static <T> T blockingdeque$takeLast(final BlockingDeque<T> that) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		return that.takeLast();
	}
	
	/**
	 * desc: java/util/concurrent/BlockingDeque.pollFirst (JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;
	 *
	 */
	public static <T> T blockingdeque$pollFirst(final BlockingDeque<T> that, long timeout, TimeUnit timeoutUnit) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		return that.pollFirst(timeout, timeoutUnit);
	}
	
	/**
	 * desc: java/util/concurrent/BlockingDeque.pollLast (JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;
	 *
	 */
	public static <T> T blockingdeque$pollLast(final BlockingDeque<T> that, long timeout, TimeUnit timeoutUnit) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		return that.pollLast(timeout, timeoutUnit);
	}
	
	/**
	 * desc: java/util/concurrent/TransferQueue.getWaitingConsumerCount ()I
	 *
	 */
	public static <T> int transferqueue$getWaitingConsumerCount(final TransferQueue<T> that) {
		return that.getWaitingConsumerCount();
	}
	
	/**
	 * desc: java/util/concurrent/TransferQueue.hasWaitingConsumer ()Z
	 *
	 */
	public static <T> boolean transferqueue$hasWaitingConsumer(final TransferQueue<T> that) {
		return that.hasWaitingConsumer();
	}
	
	/**
	 * desc: java/util/concurrent/TransferQueue.transfer (Ljava/lang/Object;)V
	 *
	 */
	public static <T> void transferqueue$transfer(final TransferQueue<T> that, T value) throws InterruptedException {
		// transfer waits until a consumer receives the value. The write is recorded before that
		// wait.
		Runtime.recordVirtualWrite(that);
		that.transfer(value);
	}
	
	/**
	 * desc: java/util/concurrent/TransferQueue.tryTransfer (Ljava/lang/Object;)Z
	 *
	 */
	public static <T> boolean transferqueue$tryTransfer(final TransferQueue<T> that, T value) {
		// Returns false and leaves the queue unchanged when no consumer is waiting. The write is
		// recorded either way.
		Runtime.recordVirtualWrite(that);
		return that.tryTransfer(value);
	}
	
	/**
	 * desc: java/util/concurrent/TransferQueue.tryTransfer (Ljava/lang/Object;JLjava/util/concurrent/TimeUnit;)Z
	 *
	 */
	public static <T> boolean transferqueue$tryTransfer(final TransferQueue<T> that, T value, long timeout, TimeUnit timeUnit) throws InterruptedException {
		// If the timeout elapses, the element is not left in the queue and false is returned.
		Runtime.recordVirtualWrite(that);
		return that.tryTransfer(value, timeout, timeUnit);
	}
	
	/**
	 * desc: java/util/concurrent/DelayQueue.peek ()Ljava/util/concurrent/Delayed;
	 *
	 */
	public static <T extends Delayed> T delayqueue$peek(final DelayQueue<T> that) {
		// Unlike poll, peek returns the element that expires next even before its delay is over.
		// Nothing is removed, so only a read is recorded.
		Runtime.recordVirtualRead(that);
		return that.peek();
	}
	
	/**
	 * desc: java/util/concurrent/DelayQueue.put (Ljava/util/concurrent/Delayed;)V
	 *
	 */
	public static <T extends Delayed> void delayqueue$put(final DelayQueue<T> that, T obj) {
		// Never blocks, because DelayQueue has no capacity limit.
		Runtime.recordVirtualWrite(that);
		that.put(obj);
	}
	
	/**
	 * desc: java/util/concurrent/DelayQueue.offer (Ljava/util/concurrent/Delayed;)Z
	 *
	 */
	public static <T extends Delayed> boolean delayqueue$offer(final DelayQueue<T> that, T obj) {
		Runtime.recordVirtualWrite(that);
		return that.offer(obj);
	}
	
	/**
	 * desc: java/util/concurrent/DelayQueue.take ()Ljava/util/concurrent/Delayed;
	 *
	 */
	public static <T extends Delayed> T delayqueue$take(final DelayQueue<T> that) throws InterruptedException {
		// take waits until the head's delay expires. The write is recorded before that wait.
		Runtime.recordVirtualWrite(that);
		return that.take();
	}
	
	/**
	 * desc: java/util/concurrent/DelayQueue.add (Ljava/util/concurrent/Delayed;)Z
	 *
	 */
	public static <T extends Delayed> boolean delayqueue$add(final DelayQueue<T> that, T obj) {
		Runtime.recordVirtualWrite(that);
		return that.add(obj);
	}
	
	/**
	 * desc: java/util/concurrent/DelayQueue.offer (Ljava/util/concurrent/Delayed;JLjava/util/concurrent/TimeUnit;)Z
	 *
	 */
	public static <T extends Delayed> boolean delayqueue$offer(final DelayQueue<T> that, T obj, long timeout, TimeUnit timeUnit) {
		// DelayQueue is unbounded, so this offer never blocks and the library ignores timeout and
		// timeUnit. That is why no InterruptedException is declared here.
		Runtime.recordVirtualWrite(that);
		return that.offer(obj, timeout, timeUnit);
	}
	
	/**
	 * desc: java/util/concurrent/DelayQueue.poll (JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/Delayed;
	 *
	 */
	public static <T extends Delayed> T delayqueue$poll(final DelayQueue<T> that, long timeout, TimeUnit timeUnit) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		return that.poll(timeout, timeUnit);
	}
	
	/**
	 * desc: java/util/concurrent/DelayQueue.poll ()Ljava/util/concurrent/Delayed;
	 *
	 */
	public static <T extends Delayed> T delayqueue$poll(final DelayQueue<T> that) {
		// Returns null and removes nothing when no element's delay has expired, yet the write is
		// still recorded.
		Runtime.recordVirtualWrite(that);
		return that.poll();
	}
	
	/**
	 * desc: java/util/concurrent/PriorityBlockingQueue.comparator ()Ljava/util/Comparator;
	 *
	 */
	public static <T> Comparator<? super T> priorityblockingqueue$comparator(final PriorityBlockingQueue<T> that) {
		return that.comparator();
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicBoolean.compareAndSet (ZZ)Z
	 *
	 */
	public static  boolean atomicboolean$compareAndSet(final AtomicBoolean that, boolean oldVal, boolean newVal) {
		// The write is recorded even when the compare fails and nothing changes. Example: with
		// value false, compareAndSet(true, false) returns false but is still recorded as a write.
		Runtime.recordVirtualWrite(that);
		return that.compareAndSet(oldVal, newVal);
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicBoolean.get ()Z
	 *
	 */
	public static  boolean atomicboolean$get(final AtomicBoolean that) {
		Runtime.recordVirtualRead(that);
		return that.get();
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicBoolean.getAndSet (Z)Z
	 *
	 */
	public static  boolean atomicboolean$getAndSet(final AtomicBoolean that, boolean newVal) {
		Runtime.recordVirtualWrite(that);
		return that.getAndSet(newVal);
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicBoolean.lazySet (Z)V
	 *
	 */
	public static  void atomicboolean$lazySet(final AtomicBoolean that, boolean newVal) {
		// lazySet only delays when other threads see the value, so it is recorded as a write like
		// set.
		Runtime.recordVirtualWrite(that);
		that.lazySet(newVal);
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicBoolean.set (Z)V
	 *
	 */
	public static  void atomicboolean$set(final AtomicBoolean that, boolean newVal) {
		Runtime.recordVirtualWrite(that);
		that.set(newVal);
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicBoolean.toString ()Ljava/lang/String;
	 *
	 */
	public static  String atomicboolean$toString(final AtomicBoolean that) {
		Runtime.recordVirtualRead(that);
		return that.toString();
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicBoolean.weakCompareAndSet (ZZ)Z
	 *
	 */
	public static  boolean atomicboolean$weakCompareAndSet(final AtomicBoolean that, boolean oldVal, boolean newVal) {
		// weakCompareAndSet may fail even when the value matches, so callers retry in a loop. Each
		// attempt records a write.
		Runtime.recordVirtualWrite(that);
		return that.weakCompareAndSet(oldVal, newVal);
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicInteger.accumulateAndGet (ILjava/util/function/IntBinaryOperator;)I
	 *
	 */
	public static  int atomicinteger$accumulateAndGet(final AtomicInteger that, int x, java.util.function.IntBinaryOperator op) {
		// op may be applied more than once under contention, so it should have no side effects.
		// Returns the new value. Example: with value 4, accumulateAndGet(7, Math::max) returns 7.
		Runtime.recordVirtualWrite(that);
		return that.accumulateAndGet(x, op);
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicInteger.addAndGet (I)I
	 *
	 */
	public static  int atomicinteger$addAndGet(final AtomicInteger that, int x) {
		// Overflow wraps around. Example: at Integer.MAX_VALUE, addAndGet(1) returns
		// Integer.MIN_VALUE.
		Runtime.recordVirtualWrite(that);
		return that.addAndGet(x);
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicInteger.compareAndSet (II)Z
	 *
	 */
	public static  boolean atomicinteger$compareAndSet(final AtomicInteger that, int oldVal, int newVal) {
		Runtime.recordVirtualWrite(that);
		return that.compareAndSet(oldVal, newVal);
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicInteger.decrementAndGet ()I
	 *
	 */
	public static  int atomicinteger$decrementAndGet(final AtomicInteger that) {
		// At Integer.MIN_VALUE this wraps to Integer.MAX_VALUE.
		Runtime.recordVirtualWrite(that);
		return that.decrementAndGet();
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicInteger.doubleValue ()D
	 *
	 */
	public static  double atomicinteger$doubleValue(final AtomicInteger that) {
		Runtime.recordVirtualRead(that);
		return that.doubleValue();
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicInteger.floatValue ()F
	 *
	 */
	public static  float atomicinteger$floatValue(final AtomicInteger that) {
		// A float holds 24 bits of mantissa, so large ints round. Example: 16777217 reads as
		// 16777216.0f. doubleValue is exact for every int.
		Runtime.recordVirtualRead(that);
		return that.floatValue();
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicInteger.get ()I
	 *
	 */
	public static  int atomicinteger$get(final AtomicInteger that) {
		Runtime.recordVirtualRead(that);
		return that.get();
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicInteger.getAndAccumulate (ILjava/util/function/IntBinaryOperator;)I
	 *
	 */
	public static  int atomicinteger$getAndAccumulate(final AtomicInteger that, int x, java.util.function.IntBinaryOperator op) {
		// Returns the value from before the update. Example: with value 4, getAndAccumulate(7,
		// Math::max) returns 4 and leaves 7.
		Runtime.recordVirtualWrite(that);
		return that.getAndAccumulate(x, op);
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicInteger.getAndAdd (I)I
	 *
	 */
	public static  int atomicinteger$getAndAdd(final AtomicInteger that, int x) {
		// Returns the old value. Example: with value 5, getAndAdd(3) returns 5 and leaves 8.
		Runtime.recordVirtualWrite(that);
		return that.getAndAdd(x);
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicInteger.getAndDecrement ()I
	 *
	 */
	public static  int atomicinteger$getAndDecrement(final AtomicInteger that) {
		Runtime.recordVirtualWrite(that);
		return that.getAndDecrement();
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicInteger.getAndIncrement ()I
	 *
	 */
	public static  int atomicinteger$getAndIncrement(final AtomicInteger that) {
		Runtime.recordVirtualWrite(that);
		return that.getAndIncrement();
	}
	
}
