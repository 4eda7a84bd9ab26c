package com.zalviren.cover.agent.readwrite;
import java.util.AbstractList;
import java.util.AbstractQueue;
import java.util.AbstractSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.Spliterator;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/**
 * Static wrapper methods that forward calls on common collection types to their instances,
 * recording reads and writes through the runtime helper along the way.
 */
public final class RuntimeWrappers {

  /**
   * Every wrapper records before it forwards, so an access is logged even when the forwarded call
   * throws, as next() does on an exhausted iterator. The read is recorded against the iterator
   * itself, not its source collection.
   */
  public static <T> T iterator$next(final Iterator<T> that) {
    Runtime.recordVirtualRead(that);
    return that.next();
  }

  /**
   * This is recorded as a write on the iterator. A remove() that throws because next() was never
   * called is still logged.
   */
  public static <T> void iterator$remove(final Iterator<T> that) {
    Runtime.recordVirtualWrite(that);
    that.remove();
  }

  public static <T> void listiterator$add(final ListIterator<T> that, final T value) {
    Runtime.recordVirtualWrite(that);
    that.add(value);
  }

  /**
   * This reports only the cursor position, not element contents, so no read is recorded. The same
   * holds for nextIndex and previousIndex.
   */
  public static <T> boolean listiterator$hasPrevious(final ListIterator<T> that) {
    return that.hasPrevious();
  }

  public static <T> int listiterator$nextIndex(final ListIterator<T> that) {
    return that.nextIndex();
  }

  public static <T> T listiterator$previous(final ListIterator<T> that) {
    Runtime.recordVirtualRead(that);
    return that.previous();
  }

  public static <T> int listiterator$previousIndex(final ListIterator<T> that) {
    return that.previousIndex();
  }

  public static <T> void listiterator$set(final ListIterator<T> that, final T value) {
    Runtime.recordVirtualWrite(that);
    that.set(value);
  }

  /**
   * The write is recorded whether or not the collection changes. Adding a duplicate to a set
   * returns false but still counts as a write.
   */
  public static <T> boolean collection$add(final Collection<T> that, final T value) {
    Runtime.recordVirtualWrite(that);
    return that.add(value);
  }

  /**
   * The source collection is only read, but its contents decide what lands in `that`, so both
   * sides are recorded.
   */
  public static <T> boolean collection$addAll(
      final Collection<T> that, final Collection<? extends T> value) {
    Runtime.recordVirtualRead(value);
    Runtime.recordVirtualWrite(that);
    return that.addAll(value);
  }

  public static <T> void collection$clear(final Collection<T> that) {
    Runtime.recordVirtualWrite(that);
    that.clear();
  }

  public static <T> boolean collection$contains(final Collection<T> that, final T value) {
    Runtime.recordVirtualRead(that);
    return that.contains(value);
  }

  /**
   * Both collections are recorded because the answer depends on the contents of each.
   */
  public static <T> boolean collection$containsAll(
      final Collection<T> that, final Collection<? extends T> value) {
    Runtime.recordVirtualRead(that);
    Runtime.recordVirtualRead(value);
    return that.containsAll(value);
  }

  /**
   * Collection equality compares elements, so the argument is recorded as a read as well as the
   * receiver.
   */
  public static <T> boolean collection$equals(final Collection<T> that, final Object value) {
    Runtime.recordVirtualRead(that);
    Runtime.recordVirtualRead(value);
    return that.equals(value);
  }

  public static <T> int collection$hashCode(final Collection<T> that) {
    Runtime.recordVirtualRead(that);
    return that.hashCode();
  }

  public static <T> boolean collection$isEmpty(final Collection<T> that) {
    Runtime.recordVirtualRead(that);
    return that.isEmpty();
  }

  public static <T> Stream<T> collection$parallelStream(final Collection<T> that) {
    Runtime.recordVirtualRead(that);
    return that.parallelStream();
  }

  public static <T> boolean collection$remove(final Collection<T> that, final T value) {
    Runtime.recordVirtualWrite(that);
    return that.remove(value);
  }

  public static <T> boolean collection$removeAll(
      final Collection<T> that, final Collection<? extends T> value) {
    Runtime.recordVirtualRead(value);
    Runtime.recordVirtualWrite(that);
    return that.removeAll(value);
  }

  /**
   * This is recorded as a write even when the predicate matches nothing and the collection is left
   * unchanged.
   */
  public static <T> boolean collection$removeIf(
      final Collection<T> that, final Predicate<? super T> value) {
    Runtime.recordVirtualWrite(that);
    return that.removeIf(value);
  }

  public static <T> boolean collection$retainAll(
      final Collection<T> that, final Collection<? extends T> value) {
    Runtime.recordVirtualRead(value);
    Runtime.recordVirtualWrite(that);
    return that.retainAll(value);
  }

  public static <T> int collection$size(final Collection<T> that) {
    Runtime.recordVirtualRead(that);
    return that.size();
  }

  public static <T> Spliterator<T> collection$spliterator(final Collection<T> that) {
    Runtime.recordVirtualRead(that);
    return that.spliterator();
  }

  public static <T> Stream<T> collection$stream(final Collection<T> that) {
    Runtime.recordVirtualRead(that);
    return that.stream();
  }

  public static <T> Object[] collection$toArray(final Collection<T> that) {
    Runtime.recordVirtualRead(that);
    return that.toArray();
  }

  /**
   * Only the source is recorded. The returned array may be `dest` itself or a new one, depending
   * on its length.
   */
  public static <T> Object[] collection$toArray(final Collection<T> that, final T[] dest) {
    Runtime.recordVirtualRead(that);
    return that.toArray(dest);
  }

  public static <T> void list$add(final List<T> that, final int pos, final T val) {
    Runtime.recordVirtualWrite(that);
    that.add(pos, val);
  }

  public static <T> boolean list$addAll(
      final List<T> that, final int pos, final Collection<? extends T> values) {
    Runtime.recordVirtualWrite(that);
    Runtime.recordVirtualRead(values);
    return that.addAll(pos, values);
  }

  public static <T> T list$get(final List<T> that, final int pos) {
    Runtime.recordVirtualRead(that);
    return that.get(pos);
  }

  public static <T> int list$indexOf(final List<T> that, final T value) {
    Runtime.recordVirtualRead(that);
    return that.indexOf(value);
  }

  public static <T> int list$lastIndexOf(final List<T> that, final T value) {
    Runtime.recordVirtualRead(that);
    return that.lastIndexOf(value);
  }

  /**
   * The list iterator is backed by `that`: add, set and remove through it change `that`. It is
   * therefore handed to recordVirtualAlias together with its source rather than returned bare, and
   * the wrapper returns whatever that call returns.
   */
  public static <T> ListIterator<T> list$listIterator(final List<T> that) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.listIterator(), that);
  }

  /**
   * `offset` must lie in 0..size(). The bounds check happens in listIterator after the read is
   * already recorded.
   */
  public static <T> ListIterator<T> list$listIterator(final List<T> that, final int offset) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.listIterator(offset), that);
  }

  public static <T> T list$remove(final List<T> that, final int pos) {
    Runtime.recordVirtualWrite(that);
    return that.remove(pos);
  }

  public static <T> void list$replaceAll(final List<T> that, final UnaryOperator<T> op) {
    Runtime.recordVirtualWrite(that);
    that.replaceAll(op);
  }

  public static <T> T list$set(final List<T> that, final int pos, final T val) {
    Runtime.recordVirtualWrite(that);
    return that.set(pos, val);
  }

  public static <T> void list$sort(final List<T> that, final Comparator<? super T> cmp) {
    Runtime.recordVirtualWrite(that);
    that.sort(cmp);
  }

  /**
   * subList is a view backed by `that`, so writes through it change `that` and the view is
   * registered as an alias. For example, subList(1, 3) on [a, b, c, d] is [b, c], and clearing it
   * leaves [a, d].
   */
  public static <T> List<T> list$subList(final List<T> that, final int fromIndex, final int toIndex) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.subList(fromIndex, toIndex), that);
  }

  public static <T> String abstractlist$toString(final AbstractList<T> that) {
    Runtime.recordVirtualRead(that);
    return that.toString();
  }

  /**
   * clone gives a shallow copy that no longer tracks `that`. It is only a read of the source and
   * is returned without an alias. The other clone wrappers follow the same rule.
   */
  public static <T> Object arraylist$clone(final ArrayList<T> that) {
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  /**
   * Capacity calls change only the backing storage, never the elements, so nothing is recorded.
   * This holds for trimToSize and the Vector capacity wrappers as well.
   */
  public static <T> void arraylist$ensureCapacity(final ArrayList<T> that, final int size) {
    that.ensureCapacity(size);
  }

  public static <T> void arraylist$trimToSize(final ArrayList<T> that) {
    that.trimToSize();
  }

  public static <T> void vector$addElement(final Vector<T> that, final T value) {
    Runtime.recordVirtualWrite(that);
    that.addElement(value);
  }

  public static <T> int vector$capacity(final Vector<T> that) {
    return that.capacity();
  }

  public static <T> Object vector$clone(final Vector<T> that) {
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  public static <T> void vector$copyInto(final Vector<T> that, final Object[] target) {
    Runtime.recordVirtualRead(that);
    that.copyInto(target);
  }

  public static <T> T vector$elementAt(final Vector<T> that, final int idx) {
    Runtime.recordVirtualRead(that);
    return that.elementAt(idx);
  }

  public static <T> Enumeration<T> vector$elements(final Vector<T> that) {
    Runtime.recordVirtualRead(that);
    return that.elements();
  }

  public static <T> void vector$ensureCapacity(final Vector<T> that, final int size) {
    that.ensureCapacity(size);
  }

  public static <T> T vector$firstElement(final Vector<T> that) {
    Runtime.recordVirtualRead(that);
    return that.firstElement();
  }

  /**
   * The search runs forward starting at `idx`. With [a, b, a], indexOf(a, 1) is 2.
   */
  public static <T> int vector$indexOf(final Vector<T> buf, final T obj, final int idx) {
    Runtime.recordVirtualRead(buf);
    return buf.indexOf(obj, idx);
  }

  public static <T> void vector$insertElementAt(final Vector<T> that, final T value, final int idx) {
    Runtime.recordVirtualWrite(that);
    that.insertElementAt(value, idx);
  }

  public static <T> T vector$lastElement(final Vector<T> that) {
    Runtime.recordVirtualRead(that);
    return that.lastElement();
  }

  /**
   * The search runs backward starting at `idx`, which must be below size(). With [a, b, a],
   * lastIndexOf(a, 1) is 0.
   */
  public static <T> int vector$lastIndexOf(final Vector<T> buf, final T obj, final int idx) {
    Runtime.recordVirtualRead(buf);
    return buf.lastIndexOf(obj, idx);
  }

  public static <T> void vector$removeAllElements(final Vector<T> that) {
    Runtime.recordVirtualWrite(that);
    that.removeAllElements();
  }

  public static <T> boolean vector$removeElement(final Vector<T> that, final Object value) {
    Runtime.recordVirtualWrite(that);
    return that.removeElement(value);
  }

  public static <T> void vector$removeElementAt(final Vector<T> that, final int idx) {
    Runtime.recordVirtualWrite(that);
    that.removeElementAt(idx);
  }

  public static <T> void vector$setElementAt(final Vector<T> that, final T value, final int pos) {
    Runtime.recordVirtualWrite(that);
    that.setElementAt(value, pos);
  }

  /**
   * setSize pads with nulls or truncates. A vector of size 3 after setSize(5) holds two trailing
   * nulls, and after setSize(1) keeps only its first element.
   */
  public static <T> void vector$setSize(final Vector<T> that, final int pos) {
    Runtime.recordVirtualWrite(that);
    that.setSize(pos);
  }

  public static <T> String vector$toString(final Vector<T> that) {
    Runtime.recordVirtualRead(that);
    return that.toString();
  }

  public static <T> void vector$trimToSize(final Vector<T> that) {
    that.trimToSize();
  }

  public static <T> boolean stack$empty(final Stack<T> that) {
    Runtime.recordVirtualRead(that);
    return that.empty();
  }

  public static <T> T stack$peek(final Stack<T> that) {
    Runtime.recordVirtualRead(that);
    return that.peek();
  }

  public static <T> T stack$pop(final Stack<T> that) {
    Runtime.recordVirtualWrite(that);
    return that.pop();
  }

  public static <T> T stack$push(final Stack<T> that, final T value) {
    Runtime.recordVirtualWrite(that);
    return that.push(value);
  }

  /**
   * The result is the 1-based distance from the top, or -1 if the value is absent. After pushing
   * a, b, c, search(c) is 1 and search(a) is 3.
   */
  public static <T> int stack$search(final Stack<T> that, final Object value) {
    Runtime.recordVirtualRead(that);
    return that.search(value);
  }

  /**
   * element throws on an empty queue, while peek returns null. Both are recorded as reads before
   * the call.
   */
  public static <T> T queue$element(final Queue<T> that) {
    Runtime.recordVirtualRead(that);
    return that.element();
  }

  public static <T> boolean queue$offer(final Queue<T> that, final T value) {
    Runtime.recordVirtualWrite(that);
    return that.offer(value);
  }

  public static <T> T queue$peek(final Queue<T> that) {
    Runtime.recordVirtualRead(that);
    return that.peek();
  }

  /**
   * poll is recorded as a write even on an empty queue, where it returns null and changes nothing.
   */
  public static <T> T queue$poll(final Queue<T> that) {
    Runtime.recordVirtualWrite(that);
    return that.poll();
  }

  public static <T> T queue$remove(final Queue<T> that) {
    Runtime.recordVirtualWrite(that);
    return that.remove();
  }

  /**
   * Overloads sharing this name are chosen by parameter type: this one takes an AbstractQueue and
   * the later one takes an AbstractSet.
   */
  public static <T> String abstractmap$toString(final AbstractQueue<T> that) {
    Runtime.recordVirtualRead(that);
    return that.toString();
  }

  /**
   * The comparator is fixed when the queue or set is built and does not depend on the elements, so
   * no read is recorded. A null result means natural ordering.
   */
  public static <T> Comparator<? super T> priorityqueue$comparator(final PriorityQueue<T> that) {
    return that.comparator();
  }

  public static <T> void deque$addFirst(final Deque<T> that, final T value) {
    Runtime.recordVirtualWrite(that);
    that.addFirst(value);
  }

  public static <T> void deque$addLast(final Deque<T> that, final T value) {
    Runtime.recordVirtualWrite(that);
    that.addLast(value);
  }

  /**
   * The descending iterator is backed by the deque, and its remove() changes the deque, so it is
   * registered as an alias of `that`.
   */
  public static <T> Iterator<T> deque$descendingIterator(final Deque<T> that) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.descendingIterator(), that);
  }

  public static <T> T deque$getFirst(final Deque<T> that) {
    Runtime.recordVirtualRead(that);
    return that.getFirst();
  }

  public static <T> T deque$getLast(final Deque<T> that) {
    Runtime.recordVirtualRead(that);
    return that.getLast();
  }

  public static <T> boolean deque$offerFirst(final Deque<T> that, final T value) {
    Runtime.recordVirtualWrite(that);
    return that.offerFirst(value);
  }

  public static <T> boolean deque$offerLast(final Deque<T> that, final T value) {
    Runtime.recordVirtualWrite(that);
    return that.offerLast(value);
  }

  public static <T> T deque$peekFirst(final Deque<T> that) {
    Runtime.recordVirtualRead(that);
    return that.peekFirst();
  }

  public static <T> T deque$peekLast(final Deque<T> that) {
    Runtime.recordVirtualRead(that);
    return that.peekLast();
  }

  public static <T> T deque$pollFirst(final Deque<T> that) {
    Runtime.recordVirtualWrite(that);
    return that.pollFirst();
  }

  public static <T> T deque$pollLast(final Deque<T> that) {
    Runtime.recordVirtualWrite(that);
    return that.pollLast();
  }

  /**
   * On a deque, pop is removeFirst and push is addFirst. pop throws on an empty deque, after the
   * write is recorded.
   */
  public static <T> T deque$pop(final Deque<T> that) {
    Runtime.recordVirtualWrite(that);
    return that.pop();
  }

  public static <T> void deque$push(final Deque<T> that, final T value) {
    Runtime.recordVirtualWrite(that);
    that.push(value);
  }

  public static <T> T deque$removeFirst(final Deque<T> that) {
    Runtime.recordVirtualWrite(that);
    return that.removeFirst();
  }

  public static <T> boolean deque$removeFirstOccurrence(final Deque<T> that, final Object val) {
    Runtime.recordVirtualWrite(that);
    return that.removeFirstOccurrence(val);
  }

  public static <T> T deque$removeLast(final Deque<T> that) {
    Runtime.recordVirtualWrite(that);
    return that.removeLast();
  }

  public static <T> boolean deque$removeLastOccurrence(final Deque<T> that, final Object val) {
    Runtime.recordVirtualWrite(that);
    return that.removeLastOccurrence(val);
  }

  public static <T> String arraydeque$toString(final ArrayDeque<T> that) {
    Runtime.recordVirtualRead(that);
    return that.toString();
  }

  public static <T> ArrayDeque<T> arraydeque$clone(final ArrayDeque<T> that) {
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  public static <T> Object linkedlist$clone(final LinkedList<T> that) {
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  public static <T> String abstractmap$toString(final AbstractSet<T> that) {
    Runtime.recordVirtualRead(that);
    return that.toString();
  }

  public static <T> Comparator<? super T> sortedset$comparator(final SortedSet<T> that) {
    return that.comparator();
  }

  public static <T> T sortedset$first(final SortedSet<T> that) {
    Runtime.recordVirtualRead(that);
    return that.first();
  }

  /**
   * headSet, subSet and tailSet return range views backed by `that`. Additions outside the range
   * throw, and changes inside it show up in `that`, so each view is aliased to its source.
   */
  public static <T> SortedSet<T> sortedset$headSet(final SortedSet<T> that, final T value) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.headSet(value), that);
  }

  public static <T> T sortedset$last(final SortedSet<T> that) {
    Runtime.recordVirtualRead(that);
    return that.last();
  }

  public static <T> SortedSet<T> sortedset$subSet(
      final SortedSet<T> that, final T from, final T to) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.subSet(from, to), that);
  }

  public static <T> SortedSet<T> sortedset$tailSet(final SortedSet<T> that, final T value) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.tailSet(value), that);
  }

  public static <T> T navigableset$ceiling(final NavigableSet<T> that, final T value) {
    Runtime.recordVirtualRead(that);
    return that.ceiling(value);
  }

  public static <T> Iterator<T> navigableset$descendingIterator(final NavigableSet<T> that) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.descendingIterator(), that);
  }

  /**
   * The descending set is a reversed view over the same elements, so a write through it is a write
   * to `that`.
   */
  public static <T> NavigableSet<T> navigableset$descendingSet(final NavigableSet<T> that) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.descendingSet(), that);
  }

  public static <T> T navigableset$floor(final NavigableSet<T> that, final T value) {
    Runtime.recordVirtualRead(that);
    return that.floor(value);
  }

  public static <T> NavigableSet<T> navigableset$headSet(
      final NavigableSet<T> that, final T val, final boolean incl) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.headSet(val, incl), that);
  }

  public static <T> T navigableset$higher(final NavigableSet<T> that, final T value) {
    Runtime.recordVirtualRead(that);
    return that.higher(value);
  }

  public static <T> T navigableset$lower(final NavigableSet<T> that, final T value) {
    Runtime.recordVirtualRead(that);
    return that.lower(value);
  }

  /**
   * pollFirst removes the smallest element, or returns null when the set is empty. It is recorded
   * as a write in both cases.
   */
  public static <T> T navigableset$pollFirst(final NavigableSet<T> that) {
    Runtime.recordVirtualWrite(that);
    return that.pollFirst();
  }

  public static <T> T navigableset$pollLast(final NavigableSet<T> that) {
    Runtime.recordVirtualWrite(that);
    return that.pollLast();
  }

  /**
   * The boolean flags choose whether each endpoint is included. For example, on {1, 2, 3, 4},
   * subSet(1, false, 3, true) is {2, 3}.
   */
  public static <T> NavigableSet<T> navigableset$subSet(
      final NavigableSet<T> that,
      final T from,
      final boolean fromInc,
      final T to,
      final boolean toInc) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.subSet(from, fromInc, to, toInc), that);
  }

  public static <T> NavigableSet<T> navigableset$tailSet(
      final NavigableSet<T> that, final T val, final boolean incl) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.tailSet(val, incl), that);
  }

  public static <T> Object treeset$clone(final TreeSet<T> that) {
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  public static <T extends Enum<T>> EnumSet<T> enumset$clone(final EnumSet<T> that) {
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  public static <T extends Enum<T>> Object hashset$clone(final HashSet<T> that) {
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  public static <K, V> void map$clear(final Map<K, V> that) {
    Runtime.recordVirtualWrite(that);
    that.clear();
  }

  /**
   * compute, computeIfAbsent and computeIfPresent are all recorded as writes up front. This
   * happens even when the key is already present for computeIfAbsent, or absent for
   * computeIfPresent, and the map ends up unchanged.
   */
  public static <K, V> V map$compute(
      final Map<K, V> that, final K key, final BiFunction<? super K, ? super V, ? extends V> f) {
    Runtime.recordVirtualWrite(that);
    return that.compute(key, f);
  }

  public static <K, V> V map$computeIfAbsent(
      final Map<K, V> that, final K key, final Function<? super K, ? extends V> f) {
    Runtime.recordVirtualWrite(that);
    return that.computeIfAbsent(key, f);
  }

  public static <K, V> V map$computeIfPresent(
      final Map<K, V> that, final K key, final BiFunction<? super K, ? super V, ? extends V> f) {
    Runtime.recordVirtualWrite(that);
    return that.computeIfPresent(key, f);
  }

  public static <K, V> boolean map$containsKey(final Map<K, V> that, final K key) {
    Runtime.recordVirtualRead(that);
    return that.containsKey(key);
  }

  public static <K, V> boolean map$containsValue(final Map<K, V> that, final V value) {
    Runtime.recordVirtualRead(that);
    return that.containsValue(value);
  }

  /**
   * entrySet is a view: Entry.setValue and removal through the set change `that`, so the set is
   * aliased to the map. keySet below follows the same rule.
   */
  public static <K, V> Set<Map.Entry<K, V>> map$entrySet(final Map<K, V> that) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.entrySet(), that);
  }

  public static <K, V> boolean map$equals(final Map<K, V> that, final Object value) {
    Runtime.recordVirtualRead(that);
    Runtime.recordVirtualRead(value);
    return that.equals(value);
  }

  public static <K, V> void map$forEach(
      final Map<K, V> that, final BiConsumer<? super K, ? super V> consumer) {
    Runtime.recordVirtualRead(that);
    that.forEach(consumer);
  }

  public static <K, V> V map$get(final Map<K, V> that, final K key) {
    Runtime.recordVirtualRead(that);
    return that.get(key);
  }

  /**
   * The default is returned only when the key has no mapping. A key mapped to null can still yield
   * null, depending on the map.
   */
  public static <K, V> V map$getOrDefault(final Map<K, V> that, final K key, final V defval) {
    Runtime.recordVirtualRead(that);
    return that.getOrDefault(key, defval);
  }

  public static <K, V> int map$hashCode(final Map<K, V> that) {
    return that.hashCode();
  }

  public static <K, V> boolean map$isEmpty(final Map<K, V> that) {
    Runtime.recordVirtualRead(that);
    return that.isEmpty();
  }

  public static <K, V> Set<K> map$keySet(final Map<K, V> that) {
    Runtime.recordVirtualRead(that);
    return Runtime.recordVirtualAlias(that.keySet(), that);
  }

  /**
   * merge stores `value` when the key is absent or mapped to null, and otherwise stores f(old,
   * value). If f returns null, the key is removed. For example, with {k=2}, merge(k, 3,
   * Integer::sum) leaves {k=5}.
   */
  public static <K, V> V map$merge(
      final Map<K, V> that,
      final K key,
      final V value,
      final BiFunction<? super V, ? super V, ? extends V> f) {
    Runtime.recordVirtualWrite(that);
    return that.merge(key, value, f);
  }
}
