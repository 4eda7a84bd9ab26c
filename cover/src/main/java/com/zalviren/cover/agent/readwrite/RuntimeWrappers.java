/*
 * Static forwarding methods for JDK library calls. Each one takes the receiver of the library call
 * as its first parameter, followed by that method's own arguments. It reports the receiver, and
 * sometimes an argument such as a source collection or destination array, to Runtime as a virtual
 * read or write, then invokes the library method and returns its result. When the library call
 * returns an iterator, view or entry, the result and its source go through
 * Runtime.recordVirtualAlias, and that call's return value is what the caller receives. The string
 * wrappers call dedicated Runtime hooks for equality and regex work instead; read and write
 * reports come before the delegated call, and a few pure queries such as capacity and comparator
 * lookups report nothing.
 */
package com.zalviren.cover.agent.readwrite;

import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.AbstractQueue;
import java.util.AbstractSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.Dictionary;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.Spliterator;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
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
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.DoubleBinaryOperator;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;
import java.util.function.IntFunction;
import java.util.function.IntToDoubleFunction;
import java.util.function.IntToLongFunction;
import java.util.function.IntUnaryOperator;
import java.util.function.LongBinaryOperator;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Static wrappers for library methods. Most of them report the reads and writes they perform
 * on their arguments to {@link Runtime} before delegating to the wrapped method.
 */
public final class RuntimeWrappers {
    /**
     * The class has no fields and only static methods, so an instance would serve no purpose; the
     * private constructor keeps any other class from creating one.
     */
    private RuntimeWrappers() {}

    public static java.lang.Appendable appendable$append(java.lang.Appendable a, char c) throws java.io.IOException {
        // The write is reported on the Appendable itself before append runs, so an append that
        // fails with IOException still leaves a write record; the returned Appendable is whatever
        // a.append returns, which keeps chained appends working.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(a);
        return a.append(c);
    }

    public static java.lang.Appendable appendable$append(java.lang.Appendable a, java.lang.CharSequence csq) throws java.io.IOException {
        // Only the target is reported; csq is copied from but gets no read report here, whereas
        // the StringBuffer and StringBuilder CharSequence overloads further down report csq as
        // read too.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(a);
        return a.append(csq);
    }

    public static java.lang.Appendable appendable$append(java.lang.Appendable a, java.lang.CharSequence csq, int start, int end) throws java.io.IOException {
        // start is inclusive and end exclusive within csq, so csq "abc" with start 1 and end 3
        // appends "bc"; an invalid pair makes the delegated call throw after the write has already
        // been reported.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(a);
        return a.append(csq, start, end);
    }

    public static <T> java.util.Iterator<T> iterable$iterator(java.lang.Iterable<T> iterable) {
        // Creating an iterator counts as a read of the iterable, and the fresh iterator is handed
        // with its source to recordVirtualAlias so later iterator$next or iterator$remove calls,
        // which report on the iterator object, can be tied back to this iterable.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(iterable);
        return com.zalviren.cover.agent.readwrite.Runtime.recordVirtualAlias(iterable.iterator(), iterable);
    }

    public static <T> void iterable$forEach(java.lang.Iterable<T> iterable, java.util.function.Consumer<? super T> consumer) {
        // A single read covers the whole traversal; the elements passed to consumer get no report
        // of their own, and anything the consumer changes is seen only if it goes through other
        // wrappers in this class.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(iterable);
        iterable.forEach(consumer);
    }

    public static <T> java.util.Spliterator<T> iterable$spliterator(java.lang.Iterable<T> iterable) {
        // Unlike iterable$iterator, the spliterator is returned directly and is not passed to
        // recordVirtualAlias, so traversal through it is not tied to the iterable by this method.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(iterable);
        return iterable.spliterator();
    }

    public static int readable$read(java.lang.Readable that, java.nio.CharBuffer target) throws java.io.IOException {
        // Two objects are involved, so both are reported: a read on the source and a write on the
        // destination CharBuffer, in that order, before any characters move; the result is the
        // count of chars transferred, or -1 at end of input.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(that);
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(target);
        return that.read(target);
    }

    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, java.lang.CharSequence csq) {
        // The target is reported as written and the source sequence as read because its characters
        // are copied into buf; both reports are made before append, so they also occur when csq is
        // null, in which case the library appends the four characters "null".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(csq);
        return buf.append(csq);
    }

    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, java.lang.CharSequence csq, int from, int to) {
        // from and to select a slice of csq, for example csq "hello" with from 1 and to 4 appends
        // "ell"; the whole csq is reported as read even though only the slice is copied.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(csq);
        return buf.append(csq, from, to);
    }

    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, char x) {
        // A primitive argument is a value rather than an object, so buf is the only thing there is
        // to report.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, boolean x) {
        // The boolean is appended as the text "true" or "false", growing buf by 4 or 5 characters.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, int x) {
        // The int is appended in decimal, so x = -42 adds the three characters "-42" to the end of
        // buf.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, char[] x) {
        // Every character of x is copied into buf, but only buf is reported; the char array itself
        // gets no read record from this overload.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, char[] x, int start, int end) {
        // Despite the parameter names, the library reads the third argument as a length: x =
        // {'a','b','c','d'} with start 1 and end 2 appends "bc", not "b".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x, start, end);
    }

    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, float x) {
        // The float is converted as by String.valueOf, so 1.5f appends "1.5" and NaN appends
        // "NaN".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, long x) {
        // The long is appended in decimal, for example Long.MIN_VALUE adds "-9223372036854775808".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, double x) {
        // The double is converted as by String.valueOf, so 1e21 appends "1.0E21" in scientific
        // form.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, java.lang.Object x) {
        // The text comes from String.valueOf(x), which calls x.toString() for a non-null x; that
        // call runs inside the library and is not reported as a read of x here.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, java.lang.String x) {
        // A null String appends "null"; otherwise its characters are added, and since a String
        // cannot change, only buf needs a report.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, java.lang.StringBuffer x) {
        // Here the source buffer is reported before the target, the reverse of the CharSequence
        // overload; a StringBuffer argument is mutable, so its content read is recorded just as
        // buf's change is.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(x);
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuffer stringbuffer$appendCodePoint(java.lang.StringBuffer buf, int x) {
        // A code point above 0xFFFF is stored as a surrogate pair, so appending 0x1F600 makes buf
        // two chars longer, while a code point such as 65 adds the single char 'A'.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.appendCodePoint(x);
    }

    public static int stringbuffer$capacity(final java.lang.StringBuffer buf) {
        // Capacity describes allocated storage, not content, so no read is reported, in contrast
        // to stringbuffer$length, which does report one.
        return buf.capacity();
    }

    public static char stringbuffer$charAt(java.lang.StringBuffer buf, int idx) {
        // The read is recorded before the index check, so an idx of 5 on a 3-character buffer
        // throws StringIndexOutOfBoundsException after the read is already on record.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.charAt(idx);
    }

    public static int stringbuffer$codePointBefore(java.lang.StringBuffer buf, int idx) {
        // The code point that ends just before idx is returned; for buf "ab" and idx 1 that is
        // 'a', and if the two chars before idx form a surrogate pair, the combined code point is
        // returned.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.codePointBefore(idx);
    }

    public static int stringbuffer$codePointAt(java.lang.StringBuffer buf, int idx) {
        // For buf "ab" and idx 0 the result is 97; when the char at idx is a high surrogate
        // followed by a low one, the pair is combined into one code point.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.codePointAt(idx);
    }

    public static int stringbuffer$codePointCount(java.lang.StringBuffer buf, int start, int end) {
        // Counts code points in the half-open range [start, end); three chars holding one
        // surrogate pair plus one ordinary char count as 2.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.codePointCount(start, end);
    }

    public static java.lang.StringBuffer stringbuffer$delete(java.lang.StringBuffer buf, int start, int end) {
        // Removes [start, end): "abcdef" with start 1 and end 3 becomes "adef"; an end past the
        // length is clamped by the library, so delete(2, 100) on "abcdef" leaves "ab".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.delete(start, end);
    }

    public static java.lang.StringBuffer stringbuffer$deleteCharAt(java.lang.StringBuffer buf, int idx) {
        // Removes exactly one char, shifting later chars left: "abc" with idx 1 becomes "ac"; a
        // negative or too-large idx throws after the write has been reported.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.deleteCharAt(idx);
    }

    public static void stringbuffer$ensureCapacity(final java.lang.StringBuffer buf, final int size) {
        // Only storage may grow; the content does not change, so nothing is reported.
        buf.ensureCapacity(size);
    }

    public static void stringbuffer$getChars(java.lang.StringBuffer buf, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        // Chars [srcBegin, srcEnd) of buf are copied into dst starting at dstBegin, so buf is read
        // and the whole dst array is reported as written, even though only srcEnd - srcBegin slots
        // change.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(dst);
        buf.getChars(srcBegin, srcEnd, dst, dstBegin);
    }

    public static int stringbuffer$indexOf(java.lang.StringBuffer buf, java.lang.String str) {
        // Returns the first match position or -1: "banana" with "an" gives 1, and "x" gives -1.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.indexOf(str);
    }

    public static int stringbuffer$indexOf(java.lang.StringBuffer buf, java.lang.String str, int from) {
        // The search starts at from: "banana" with "an" and from 2 finds the second occurrence at
        // 3; a negative from is treated as 0.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.indexOf(str, from);
    }

    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, boolean x) {
        // pos must lie in 0..length inclusive; inserting true at pos 0 of "x" yields "truex".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, char x) {
        // Later chars shift right by one: "ac" with pos 1 and 'b' becomes "abc".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, char[] x) {
        // All of x is inserted at pos, but, as with the array append, the char array itself is not
        // reported.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, char[] x, int start, int end) {
        // As in the array append, the last two arguments are read by the library as offset and
        // length: x = {'a','b','c','d'} with start 1 and end 2 inserts "bc".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x, start, end);
    }

    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, java.lang.CharSequence x) {
        // Unlike stringbuffer$append with a CharSequence, this overload reports only buf; x's
        // characters are copied without a read record, and a null x inserts "null".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, java.lang.CharSequence x, int start, int end) {
        // For the CharSequence form start and end really are indices into x: inserting "hello"
        // with start 1 and end 4 at pos 0 of "!" gives "ell!".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x, start, end);
    }

    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, double x) {
        // The double's text from String.valueOf is inserted, so 2.0 at pos 0 of "x" gives "2.0x".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, float x) {
        // The float is formatted as by String.valueOf before insertion, so 0.5f adds "0.5".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, int x) {
        // The int is inserted in decimal: 7 at pos 1 of "ab" gives "a7b".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, long x) {
        // The long is inserted in decimal, widening buf by one char per digit plus one for a minus
        // sign.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, java.lang.Object x) {
        // String.valueOf(x) supplies the text, so x.toString() runs inside the library without a
        // read report for x.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, java.lang.String x) {
        // A null String inserts the four chars "null" at pos, just as append does.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static int stringbuffer$lastIndexOf(java.lang.StringBuffer buf, java.lang.String str) {
        // Searches from the end: "banana" with "an" returns 3, and a missing string returns -1.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.lastIndexOf(str);
    }

    public static int stringbuffer$lastIndexOf(java.lang.StringBuffer buf, java.lang.String str, int from) {
        // The match must start at or before from: "banana" with "an" and from 2 returns 1,
        // skipping the occurrence at 3.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.lastIndexOf(str, from);
    }

    public static int stringbuffer$length(java.lang.StringBuffer buf) {
        // The length depends on content, so it is reported as a read, unlike
        // stringbuffer$capacity.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.length();
    }

    public static int stringbuffer$offsetByCodePoints(java.lang.StringBuffer buf, int idx, int off) {
        // Moves off code points from idx: "abc" with idx 0 and off 2 returns 2; a surrogate pair
        // counts as one step but two chars.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.offsetByCodePoints(idx, off);
    }

    public static java.lang.StringBuffer stringbuffer$replace(java.lang.StringBuffer buf, int start, int end, java.lang.String x) {
        // Replaces [start, end) with x: "abcdef" with 1, 3 and "XY" becomes "aXYdef"; an end
        // beyond the length is clamped to it.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.replace(start, end, x);
    }

    public static java.lang.StringBuffer stringbuffer$reverse(java.lang.StringBuffer buf) {
        // Reverses in place; surrogate pairs stay in high-low order so that a supplementary
        // character survives the reversal.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.reverse();
    }

    public static void stringbuffer$setCharAt(java.lang.StringBuffer buf, int pos, char x) {
        // Overwrites a single char in place; the length does not change, and a pos outside
        // 0..length-1 throws after the write is reported.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        buf.setCharAt(pos, x);
    }

    public static void stringbuffer$setLength(java.lang.StringBuffer buf, int len) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        buf.setLength(len);
    }

    public static java.lang.CharSequence stringbuffer$subSequence(java.lang.StringBuffer buf, int start, int end) {
        // The result is a separate String copy, so it is returned without being passed to
        // recordVirtualAlias.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.subSequence(start, end);
    }

    public static java.lang.String stringbuffer$substring(java.lang.StringBuffer buf, int start) {
        // Copies from start to the end: "hello" with start 2 returns "llo".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.substring(start);
    }

    public static java.lang.String stringbuffer$substring(java.lang.StringBuffer buf, int start, int end) {
        // Copies [start, end): "hello" with 1 and 3 returns "el".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.substring(start, end);
    }

    public static java.lang.String stringbuffer$toString(java.lang.StringBuffer buf) {
        // The whole content is copied into a new String, so this is the read that most
        // string-building code ends with.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.toString();
    }

    public static void stringbuffer$trimToSize(final java.lang.StringBuffer buf) {
        // Only storage can shrink, so no report is made.
        buf.trimToSize();
    }

    public static java.util.stream.IntStream stringbuffer$chars(final java.lang.StringBuffer buf) {
        // Streams are lazy, so the read is reported once when the stream is created; the actual
        // traversal happens later, when a terminal operation runs, and is not reported again.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.chars();
    }

    public static java.util.stream.IntStream stringbuffer$codePoints(final java.lang.StringBuffer buf) {
        // Like stringbuffer$chars, but surrogate pairs come out as one int each, so a buffer
        // holding one supplementary character yields one value rather than two.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.codePoints();
    }

    public static java.lang.StringBuilder stringbuffer$append(java.lang.StringBuilder buf, java.lang.CharSequence csq) {
        // This overload takes a StringBuilder and shares its name with the StringBuffer version;
        // Java overload resolution on the first parameter type decides which one runs.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(csq);
        return buf.append(csq);
    }

    public static java.lang.StringBuilder stringbuffer$append(java.lang.StringBuilder buf, java.lang.CharSequence csq, int from, int to) {
        // Same slicing as the StringBuffer range form: csq "hello" with from 1 and to 4 appends
        // "ell", and the whole csq is reported as read.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(csq);
        return buf.append(csq, from, to);
    }

    public static java.lang.StringBuilder stringbuffer$append(java.lang.StringBuilder buf, char x) {
        // A single char value carries no object to report, so the StringBuilder is the only
        // report.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static void stringbuffer$getChars(java.lang.StringBuilder buf, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        // The StringBuilder is read and the whole dst array is reported as written, although only
        // the slots from dstBegin to dstBegin + srcEnd - srcBegin - 1 change.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(dst);
        buf.getChars(srcBegin, srcEnd, dst, dstBegin);
    }

    public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder buf, boolean x) {
        // Appends "true" or "false"; the write is reported even though the primitive argument
        // carries nothing to track.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder buf, int x) {
        // Appends the decimal form, so Integer.MIN_VALUE adds eleven characters.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder buf, char[] x) {
        // All chars of x are copied in, but only the builder is reported.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder buf, char[] x, int start, int end) {
        // The library reads the last two arguments as offset and length, so {'a','b','c'} with
        // start 0 and end 2 appends "ab".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x, start, end);
    }

    public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder buf, float x) {
        // The float text matches String.valueOf, so 1.0f appends "1.0".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder buf, long x) {
        // Appends the decimal digits of x, with a leading minus for negatives.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder buf, double x) {
        // The double is formatted as by String.valueOf, so 0.1 appends "0.1".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder buf, java.lang.Object x) {
        // String.valueOf(x) decides the text, calling x.toString() inside the library, which is
        // not reported as a read of x.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder buf, java.lang.String x) {
        // A null String appends the four characters "null".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder buf, java.lang.StringBuffer x) {
        // The StringBuffer argument is reported as read before the builder is reported as written,
        // matching the StringBuffer-to-StringBuffer overload.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(x);
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuilder stringbuilder$appendCodePoint(java.lang.StringBuilder buf, int x) {
        // A supplementary code point adds two chars, so length grows by 2 for 0x1F600 and by 1 for
        // 0x41.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.appendCodePoint(x);
    }

    public static int stringbuilder$capacity(final java.lang.StringBuilder buf) {
        // Allocated storage is not content, so no read is reported.
        return buf.capacity();
    }

    public static char stringbuilder$charAt(java.lang.StringBuilder buf, int idx) {
        // The read is recorded before the bounds check, so an out-of-range idx throws after the
        // report.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.charAt(idx);
    }

    public static int stringbuilder$codePointBefore(java.lang.StringBuilder buf, int idx) {
        // Returns the code point ending at idx - 1, combining a surrogate pair if one ends there.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.codePointBefore(idx);
    }

    public static int stringbuilder$codePointAt(java.lang.StringBuilder buf, int idx) {
        // Returns the char at idx as an int, or the combined value when idx starts a valid
        // surrogate pair.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.codePointAt(idx);
    }

    public static int stringbuilder$codePointCount(java.lang.StringBuilder buf, int start, int end) {
        // Counts code points in [start, end); "aXb", where X is one surrogate pair, counts as 3
        // over its 4 chars.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.codePointCount(start, end);
    }

    public static java.lang.StringBuilder stringbuilder$delete(java.lang.StringBuilder buf, int start, int end) {
        // Removes [start, end) with end clamped to the length: "abcdef" with 1 and 3 leaves
        // "adef".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.delete(start, end);
    }

    public static java.lang.StringBuilder stringbuilder$deleteCharAt(java.lang.StringBuilder buf, int idx) {
        // Removes one char: "abc" with idx 0 becomes "bc".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.deleteCharAt(idx);
    }

    public static void stringbuilder$ensureCapacity(final java.lang.StringBuilder buf, final int size) {
        // Storage may grow but content does not, so no report is made.
        buf.ensureCapacity(size);
    }

    public static int stringbuilder$indexOf(java.lang.StringBuilder buf, java.lang.String str) {
        // First match or -1: "abcabc" with "c" returns 2.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.indexOf(str);
    }

    public static int stringbuilder$indexOf(java.lang.StringBuilder buf, java.lang.String str, int from) {
        // Starts searching at from: "abcabc" with "c" and from 3 returns 5.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.indexOf(str, from);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, boolean x) {
        // Inserts "true" or "false" at pos; pos equal to the length appends.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, char x) {
        // Inserts one char, shifting the tail right by one.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, char[] x) {
        // All of x goes in at pos; the array argument itself is not reported.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, char[] x, int start, int end) {
        // The last two arguments are offset and length to the library: {'w','x','y','z'} with
        // start 2 and end 2 inserts "yz".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x, start, end);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, java.lang.CharSequence x) {
        // Only the builder is reported; x's characters are read without a record, and a null x
        // inserts "null".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, java.lang.CharSequence x, int start, int end) {
        // For a CharSequence, start and end are indices into x, so "hello" with 0 and 2 inserts
        // "he".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x, start, end);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, double x) {
        // Inserts the String.valueOf form of the double at pos.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, float x) {
        // Inserts the String.valueOf form of the float at pos.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, int x) {
        // Inserts the decimal form of x: 12 at pos 0 of "ab" gives "12ab".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, long x) {
        // Inserts the decimal form of the long at pos.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, java.lang.Object x) {
        // The text comes from String.valueOf(x), so x.toString() runs inside the library without a
        // read report for x.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, java.lang.String x) {
        // A null String inserts "null" at pos.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static int stringbuilder$lastIndexOf(java.lang.StringBuilder buf, java.lang.String str) {
        // Searches backward from the end; "abcabc" with "b" returns 4.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.lastIndexOf(str);
    }

    public static int stringbuilder$lastIndexOf(java.lang.StringBuilder buf, java.lang.String str, int from) {
        // The match must begin at or before from: "abcabc" with "b" and from 3 returns 1.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.lastIndexOf(str, from);
    }

    public static int stringbuilder$length(java.lang.StringBuilder buf) {
        // The length depends on content, so a read is reported, unlike the capacity query.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.length();
    }

    public static int stringbuilder$offsetByCodePoints(java.lang.StringBuilder buf, int idx, int off) {
        // "abc" with idx 3 and off -2 returns 1, moving backward by code points.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.offsetByCodePoints(idx, off);
    }

    public static java.lang.StringBuilder stringbuilder$replace(java.lang.StringBuilder buf, int start, int end, java.lang.String x) {
        // "abcdef" with 2, 4 and "-" becomes "ab-ef"; the replacement may be longer or shorter
        // than the range it replaces.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.replace(start, end, x);
    }

    public static java.lang.StringBuilder stringbuilder$reverse(java.lang.StringBuilder buf) {
        // Reverses in place while keeping surrogate pairs in high-low order.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.reverse();
    }

    public static void stringbuilder$setCharAt(java.lang.StringBuilder buf, int pos, char x) {
        // Overwrites one char; the length is unchanged.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        buf.setCharAt(pos, x);
    }

    public static void stringbuilder$setLength(java.lang.StringBuilder buf, int len) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        buf.setLength(len);
    }

    public static java.lang.CharSequence stringbuilder$subSequence(java.lang.StringBuilder buf, int start, int end) {
        // The result is a new String copy and is not passed to recordVirtualAlias.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.subSequence(start, end);
    }

    public static java.lang.String stringbuilder$substring(java.lang.StringBuilder buf, int start) {
        // "builder" with start 5 returns "er".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.substring(start);
    }

    public static java.lang.String stringbuilder$substring(java.lang.StringBuilder buf, int start, int end) {
        // "builder" with 0 and 5 returns "build".
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.substring(start, end);
    }

    public static java.lang.String stringbuilder$toString(java.lang.StringBuilder buf) {
        // Copies the whole content into a new String; this read is how the finished text leaves
        // the builder.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.toString();
    }

    public static void stringbuilder$trimToSize(final java.lang.StringBuilder buf) {
        // Storage may shrink but content does not, so nothing is reported.
        buf.trimToSize();
    }

    public static java.util.stream.IntStream stringbuilder$chars(final java.lang.StringBuilder buf) {
        // The read is reported once when the lazy stream is built, not when a terminal operation
        // later consumes it.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.chars();
    }

    public static java.util.stream.IntStream stringbuilder$codePoints(final java.lang.StringBuilder buf) {
        // Like stringbuilder$chars, but each surrogate pair yields a single int.
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.codePoints();
    }

    /**
     * callingClass is not used by the comparison itself; it only travels to Runtime.onStringEquals
     * alongside both strings, and the returned value is exactly str.equals(other).
     */
    @TakesCallingClass
    public static boolean string$equals(String str, Object other, Class<?> callingClass) {
        // instanceof is false for null and for non-strings, so "abc".equals(null) or a comparison
        // with a StringBuilder returns false without reaching the Runtime hook.
        if (other instanceof String) {
            Runtime.onStringEquals(str, (String) other, callingClass);
        }
        return str.equals(other);
    }

    public static boolean string$matches(String str, String regex) {
        // The pattern is handed over before matching, so an invalid regex that makes str.matches
        // throw PatternSyntaxException is still reported.
        Runtime.recordPatternValue(regex);
        boolean result = str.matches(regex);
        // The input is reported only after matching because the hook also takes the boolean
        // result; "abc" against "a.c" reports true.
        Runtime.recordRegexInputForMatches(str, result);
        return result;
    }

    public static String string$replaceFirst(String str, String regex, String replacement) {
        // As in string$matches, the pattern is reported before the call that could reject it.
        Runtime.recordPatternValue(regex);
        String result = str.replaceFirst(regex, replacement);
        // The hook receives the original text, the replacement and the result; "a1b2" with "\\d"
        // and "#" gives "a#b2", since only the first match is replaced.
        Runtime.recordRegexInputForReplace(str, replacement, result);
        return result;
    }

    public static String string$replaceAll(String str, String regex, String replacement) {
        // The pattern goes to Runtime before replacement, in the same order as the other regex
        // wrappers.
        Runtime.recordPatternValue(regex);
        String result = str.replaceAll(regex, replacement);
        // The hook receives input, replacement and result; "a1b2" with "\\d" and "#" gives "a#b#".
        // In the replacement, $ and backslash have special meaning, so "$0" copies the matched
        // text.
        Runtime.recordRegexInputForReplace(str, replacement, result);
        return result;
    }

    public static <T> T threadlocal$get(ThreadLocal<T> that) {
        // The read is reported on the ThreadLocal object, not on the per-thread value; a first get
        // may store an initial value but still counts as a read.
        Runtime.recordVirtualRead(that);
        return that.get();
    }

    public static <T> void threadlocal$set(ThreadLocal<T> that, T value) {
        // The write is recorded against the ThreadLocal object even though only the calling
        // thread's value changes.
        Runtime.recordVirtualWrite(that);
        that.set(value);
    }

    public static <T> void threadlocal$remove(ThreadLocal<T> that) {
        // Removing the current thread's value counts as a write on the ThreadLocal; a later get on
        // this thread computes a fresh initial value.
        Runtime.recordVirtualWrite(that);
        that.remove();
    }

    public static <T> void iterator$forEachRemaining(Iterator<T> that, Consumer<? super T> f) {
        // One read is reported for all remaining elements; on an exhausted iterator the consumer
        // is never called, but the read is still recorded.
        Runtime.recordVirtualRead(that);
        that.forEachRemaining(f);
    }

    public static <T> boolean iterator$hasNext(Iterator<T> that) {
        // No report is made for hasNext; only iterator$next counts as a read of the iterator.
        return that.hasNext();
    }

  /*
   * Static wrapper methods that forward calls on common collection types to their instances,
   * recording reads and writes through the runtime helper along the way.
   */

  public static <T> T iterator$next(final Iterator<T> that) {
    // The read is recorded on the iterator object; an iterator obtained through iterable$iterator
    // or similar was registered with its source through recordVirtualAlias, which is how this read
    // relates to the collection.
    Runtime.recordVirtualRead(that);
    return that.next();
  }

  public static <T> void iterator$remove(final Iterator<T> that) {
    // The removal is recorded as a write on the iterator, not on the collection it came from,
    // which relies on the alias registered when the iterator was created.
    Runtime.recordVirtualWrite(that);
    that.remove();
  }

  public static <T> void listiterator$add(final ListIterator<T> that, final T value) {
    // The element goes in just before the cursor, so a following previous() would return it; the
    // write is reported on the iterator.
    Runtime.recordVirtualWrite(that);
    that.add(value);
  }

  public static <T> boolean listiterator$hasPrevious(final ListIterator<T> that) {
    // Like hasNext, this position check reports nothing.
    return that.hasPrevious();
  }

  public static <T> int listiterator$nextIndex(final ListIterator<T> that) {
    // Returns the index that next() would return, or the list size at the end; no report is made.
    return that.nextIndex();
  }

  public static <T> T listiterator$previous(final ListIterator<T> that) {
    // The read is recorded on the list iterator; at the start of the list previous() throws
    // NoSuchElementException after the report.
    Runtime.recordVirtualRead(that);
    return that.previous();
  }

  public static <T> int listiterator$previousIndex(final ListIterator<T> that) {
    // Returns nextIndex() - 1, or -1 at the start; no report is made.
    return that.previousIndex();
  }

  public static <T> void listiterator$set(final ListIterator<T> that, final T value) {
    // Replaces the element last returned by next or previous; without such a call, or after add or
    // remove, the library throws IllegalStateException after the write is reported.
    Runtime.recordVirtualWrite(that);
    that.set(value);
  }

  public static <T> boolean collection$add(final Collection<T> that, final T value) {
    // The write is reported even when add returns false, as it does when a Set already holds the
    // value.
    Runtime.recordVirtualWrite(that);
    return that.add(value);
  }

  public static <T> boolean collection$addAll(
      final Collection<T> that, final Collection<? extends T> value) {
    // The source is reported as read before the target is reported as written; passing a
    // collection to itself yields both records on the same object.
    Runtime.recordVirtualRead(value);
    Runtime.recordVirtualWrite(that);
    return that.addAll(value);
  }

  public static <T> void collection$clear(final Collection<T> that) {
    // Clearing an already empty collection still counts as a write.
    Runtime.recordVirtualWrite(that);
    that.clear();
  }

  public static <T> boolean collection$contains(final Collection<T> that, final T value) {
    // The element lookup reads the collection; value itself gets no report.
    Runtime.recordVirtualRead(that);
    return that.contains(value);
  }

  public static <T> boolean collection$containsAll(
      final Collection<T> that, final Collection<? extends T> value) {
    // Both collections are scanned, so both are reported as read, receiver first.
    Runtime.recordVirtualRead(that);
    Runtime.recordVirtualRead(value);
    return that.containsAll(value);
  }

  public static <T> boolean collection$equals(final Collection<T> that, final Object value) {
    // value may be any object, including a non-collection or null, and it is reported as read
    // before the comparison.
    Runtime.recordVirtualRead(that);
    Runtime.recordVirtualRead(value);
    return that.equals(value);
  }

  public static <T> int collection$hashCode(final Collection<T> that) {
    // The hash is derived from every element, so the whole collection is reported as read.
    Runtime.recordVirtualRead(that);
    return that.hashCode();
  }

  public static <T> boolean collection$isEmpty(final Collection<T> that) {
    // A size-based query, reported as a read.
    Runtime.recordVirtualRead(that);
    return that.isEmpty();
  }

  public static <T> Stream<T> collection$parallelStream(final Collection<T> that) {
    // As with the other stream wrappers, the read is reported once at creation; the parallel
    // traversal that runs later gets no further report.
    Runtime.recordVirtualRead(that);
    return that.parallelStream();
  }

  public static <T> boolean collection$remove(final Collection<T> that, final T value) {
    // The write is reported even when the value is absent and remove returns false.
    Runtime.recordVirtualWrite(that);
    return that.remove(value);
  }

  public static <T> boolean collection$removeAll(
      final Collection<T> that, final Collection<? extends T> value) {
    // The argument collection is read to decide what to drop, and the receiver is written.
    Runtime.recordVirtualRead(value);
    Runtime.recordVirtualWrite(that);
    return that.removeAll(value);
  }

  public static <T> boolean collection$removeIf(
      final Collection<T> that, final Predicate<? super T> value) {
    // The predicate is evaluated on each element inside the library; only the receiver is
    // reported, as a write, even if nothing matches and the result is false.
    Runtime.recordVirtualWrite(that);
    return that.removeIf(value);
  }

  public static <T> boolean collection$retainAll(
      final Collection<T> that, final Collection<? extends T> value) {
    // Keeps only elements also in value, so value is read and the receiver written; retaining
    // against an empty collection empties the receiver.
    Runtime.recordVirtualRead(value);
    Runtime.recordVirtualWrite(that);
    return that.retainAll(value);
  }

  public static <T> int collection$size(final Collection<T> that) {
    // The element count is content, so a read is reported.
    Runtime.recordVirtualRead(that);
    return that.size();
  }

  public static <T> Spliterator<T> collection$spliterator(final Collection<T> that) {
    // The spliterator is returned without alias registration, unlike the list iterators below.
    Runtime.recordVirtualRead(that);
    return that.spliterator();
  }

  public static <T> Stream<T> collection$stream(final Collection<T> that) {
    // The read is recorded when the stream is created; the stream is not passed to
    // recordVirtualAlias.
    Runtime.recordVirtualRead(that);
    return that.stream();
  }

  public static <T> Object[] collection$toArray(final Collection<T> that) {
    // Returns a new Object[] holding the elements in iteration order.
    Runtime.recordVirtualRead(that);
    return that.toArray();
  }

  public static <T> Object[] collection$toArray(final Collection<T> that, final T[] dest) {
    // When dest is large enough it is filled in place, and the slot just after the last element is
    // set to null; for size 3 and a dest of length 5, dest[3] becomes null. dest itself gets no
    // report.
    Runtime.recordVirtualRead(that);
    return that.toArray(dest);
  }

  public static <T> void list$add(final List<T> that, final int pos, final T val) {
    // pos ranges over 0..size inclusive; pos equal to size appends, and later elements shift
    // right.
    Runtime.recordVirtualWrite(that);
    that.add(pos, val);
  }

  public static <T> boolean list$addAll(
      final List<T> that, final int pos, final Collection<? extends T> values) {
    // In this wrapper the target is reported before the source, the reverse order of
    // collection$addAll.
    Runtime.recordVirtualWrite(that);
    Runtime.recordVirtualRead(values);
    return that.addAll(pos, values);
  }

  public static <T> T list$get(final List<T> that, final int pos) {
    // The read is recorded before the bounds check, so an invalid pos throws after the report.
    Runtime.recordVirtualRead(that);
    return that.get(pos);
  }

  public static <T> int list$indexOf(final List<T> that, final T value) {
    // First position of value per equals, or -1 when absent.
    Runtime.recordVirtualRead(that);
    return that.indexOf(value);
  }

  public static <T> int list$lastIndexOf(final List<T> that, final T value) {
    // Last position of value, or -1; for [a, b, a] and a, the result is 2.
    Runtime.recordVirtualRead(that);
    return that.lastIndexOf(value);
  }

  public static <T> ListIterator<T> list$listIterator(final List<T> that) {
    Runtime.recordVirtualRead(that);
    // The list iterator is tied to the list through recordVirtualAlias, so listiterator$set and
    // listiterator$add writes can relate back to it.
    return Runtime.recordVirtualAlias(that.listIterator(), that);
  }

  public static <T> ListIterator<T> list$listIterator(final List<T> that, final int offset) {
    Runtime.recordVirtualRead(that);
    // The cursor starts at offset, so the first next() returns element offset and the first
    // previous() returns element offset - 1; the iterator is aliased to the list.
    return Runtime.recordVirtualAlias(that.listIterator(offset), that);
  }

  public static <T> T list$remove(final List<T> that, final int pos) {
    // Because pos is an int, this removes by index, unlike collection$remove, which removes by
    // value: [10, 20, 30] with pos 1 returns 20 and leaves [10, 30].
    Runtime.recordVirtualWrite(that);
    return that.remove(pos);
  }

  public static <T> void list$replaceAll(final List<T> that, final UnaryOperator<T> op) {
    // Each element is replaced by op's result in place; the single write covers every slot.
    Runtime.recordVirtualWrite(that);
    that.replaceAll(op);
  }

  public static <T> T list$set(final List<T> that, final int pos, final T val) {
    // Returns the element previously at pos; the list size stays the same.
    Runtime.recordVirtualWrite(that);
    return that.set(pos, val);
  }

  public static <T> void list$sort(final List<T> that, final Comparator<? super T> cmp) {
    // A null cmp sorts by natural ordering; the list is rearranged in place, so it is reported as
    // a write.
    Runtime.recordVirtualWrite(that);
    that.sort(cmp);
  }

  public static <T> List<T> list$subList(final List<T> that, final int fromIndex, final int toIndex) {
    Runtime.recordVirtualRead(that);
    // The sublist is a view backed by the list, so it is registered as an alias of it; writes made
    // later through the view then relate to the source list.
    return Runtime.recordVirtualAlias(that.subList(fromIndex, toIndex), that);
  }

  public static <T> String abstractlist$toString(final AbstractList<T> that) {
    // Building the text visits every element, so the list is reported as read.
    Runtime.recordVirtualRead(that);
    return that.toString();
  }

  public static <T> Object arraylist$clone(final ArrayList<T> that) {
    // The clone is a new list holding the same element references; it is returned without alias
    // registration because it no longer shares storage with that.
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  public static <T> void arraylist$ensureCapacity(final ArrayList<T> that, final int size) {
    // Only storage changes, so nothing is reported.
    that.ensureCapacity(size);
  }

  public static <T> void arraylist$trimToSize(final ArrayList<T> that) {
    // Shrinks storage to the current size without touching elements; no report.
    that.trimToSize();
  }

  public static <T> void vector$addElement(final Vector<T> that, final T value) {
    // Appends at the end like add; the write is recorded on the Vector.
    Runtime.recordVirtualWrite(that);
    that.addElement(value);
  }

  public static <T> int vector$capacity(final Vector<T> that) {
    // Storage capacity, not content, so no read is reported.
    return that.capacity();
  }

  public static <T> Object vector$clone(final Vector<T> that) {
    // The copy is independent of that and is not aliased.
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  public static <T> void vector$copyInto(final Vector<T> that, final Object[] target) {
    // Copies every element into target starting at index 0; a target shorter than the size throws
    // IndexOutOfBoundsException after the read. target gets no write report.
    Runtime.recordVirtualRead(that);
    that.copyInto(target);
  }

  public static <T> T vector$elementAt(final Vector<T> that, final int idx) {
    // Same as get by index; an idx out of range throws after the read.
    Runtime.recordVirtualRead(that);
    return that.elementAt(idx);
  }

  public static <T> Enumeration<T> vector$elements(final Vector<T> that) {
    // The Enumeration is returned directly, without the alias registration that list$listIterator
    // applies.
    Runtime.recordVirtualRead(that);
    return that.elements();
  }

  public static <T> void vector$ensureCapacity(final Vector<T> that, final int size) {
    // Only capacity may grow, so no report is made.
    that.ensureCapacity(size);
  }

  public static <T> T vector$firstElement(final Vector<T> that) {
    // On an empty Vector this throws NoSuchElementException after the read is recorded.
    Runtime.recordVirtualRead(that);
    return that.firstElement();
  }

  public static <T> int vector$indexOf(final Vector<T> buf, final T obj, final int idx) {
    // The search starts at idx and runs forward: [a, b, a] with a and idx 1 returns 2.
    Runtime.recordVirtualRead(buf);
    return buf.indexOf(obj, idx);
  }

  public static <T> void vector$insertElementAt(final Vector<T> that, final T value, final int idx) {
    // The argument order is value then index, the reverse of list$add; idx may equal the size to
    // append.
    Runtime.recordVirtualWrite(that);
    that.insertElementAt(value, idx);
  }

  public static <T> T vector$lastElement(final Vector<T> that) {
    // On an empty Vector this throws NoSuchElementException after the read is recorded.
    Runtime.recordVirtualRead(that);
    return that.lastElement();
  }

  public static <T> int vector$lastIndexOf(final Vector<T> buf, final T obj, final int idx) {
    // The search runs backward from idx: [a, b, a] with a and idx 1 returns 0.
    Runtime.recordVirtualRead(buf);
    return buf.lastIndexOf(obj, idx);
  }

  public static <T> void vector$removeAllElements(final Vector<T> that) {
    // Same effect as clear; recorded as a write even when the Vector is already empty.
    Runtime.recordVirtualWrite(that);
    that.removeAllElements();
  }

  public static <T> boolean vector$removeElement(final Vector<T> that, final Object value) {
    // Removes the first equal element and returns whether one was found; the write is recorded
    // either way.
    Runtime.recordVirtualWrite(that);
    return that.removeElement(value);
  }

  public static <T> void vector$removeElementAt(final Vector<T> that, final int idx) {
    // Removes by index, shifting later elements left, and returns nothing, unlike list$remove.
    Runtime.recordVirtualWrite(that);
    that.removeElementAt(idx);
  }

  public static <T> void vector$setElementAt(final Vector<T> that, final T value, final int pos) {
    // The argument order is value then index, and nothing is returned, unlike list$set, which
    // returns the old element.
    Runtime.recordVirtualWrite(that);
    that.setElementAt(value, pos);
  }

  public static <T> void vector$setSize(final Vector<T> that, final int pos) {
    // Growing pads with null and shrinking drops elements: a Vector of size 2 with setSize(4)
    // gains two nulls.
    Runtime.recordVirtualWrite(that);
    that.setSize(pos);
  }

  public static <T> String vector$toString(final Vector<T> that) {
    // Formats every element, so the Vector is reported as read.
    Runtime.recordVirtualRead(that);
    return that.toString();
  }

  public static <T> void vector$trimToSize(final Vector<T> that) {
    // Only storage shrinks, so nothing is reported.
    that.trimToSize();
  }

  public static <T> boolean stack$empty(final Stack<T> that) {
    // Emptiness depends on content, so a read is reported.
    Runtime.recordVirtualRead(that);
    return that.empty();
  }

  public static <T> T stack$peek(final Stack<T> that) {
    // On an empty Stack this throws EmptyStackException after the read is recorded.
    Runtime.recordVirtualRead(that);
    return that.peek();
  }

  public static <T> T stack$pop(final Stack<T> that) {
    // Removes and returns the top element; an empty Stack throws EmptyStackException after the
    // write is recorded.
    Runtime.recordVirtualWrite(that);
    return that.pop();
  }

  public static <T> T stack$push(final Stack<T> that, final T value) {
    // Returns value itself, so push calls can be used inside expressions.
    Runtime.recordVirtualWrite(that);
    return that.push(value);
  }

  public static <T> int stack$search(final Stack<T> that, final Object value) {
    // The position is 1-based from the top: after pushing a, b and c, searching for a returns 3
    // and searching for c returns 1; absence gives -1.
    Runtime.recordVirtualRead(that);
    return that.search(value);
  }

  public static <T> T queue$element(final Queue<T> that) {
    // Like peek, but an empty queue throws NoSuchElementException after the read.
    Runtime.recordVirtualRead(that);
    return that.element();
  }

  public static <T> boolean queue$offer(final Queue<T> that, final T value) {
    // The write is recorded even when a bounded queue rejects the value and offer returns false.
    Runtime.recordVirtualWrite(that);
    return that.offer(value);
  }

  public static <T> T queue$peek(final Queue<T> that) {
    // Returns null for an empty queue instead of throwing.
    Runtime.recordVirtualRead(that);
    return that.peek();
  }

  public static <T> T queue$poll(final Queue<T> that) {
    // Recorded as a write because the head is removed; an empty queue returns null but still
    // leaves the write record.
    Runtime.recordVirtualWrite(that);
    return that.poll();
  }

  public static <T> T queue$remove(final Queue<T> that) {
    // Removes the head, or throws NoSuchElementException on an empty queue after the write is
    // recorded.
    Runtime.recordVirtualWrite(that);
    return that.remove();
  }

  public static <T> String abstractmap$toString(final AbstractQueue<T> that) {
    // The name is shared with the AbstractSet and AbstractMap overloads; overload resolution on
    // the parameter type selects this one for queues.
    Runtime.recordVirtualRead(that);
    return that.toString();
  }

  public static <T> Comparator<? super T> priorityqueue$comparator(final PriorityQueue<T> that) {
    // The comparator is fixed when the queue is built, so no report is made; null means natural
    // ordering.
    return that.comparator();
  }

  public static <T> void deque$addFirst(final Deque<T> that, final T value) {
    // Inserts at the head; a full capacity-bounded deque throws IllegalStateException after the
    // write is recorded.
    Runtime.recordVirtualWrite(that);
    that.addFirst(value);
  }

  public static <T> void deque$addLast(final Deque<T> that, final T value) {
    // Inserts at the tail, with the same capacity behaviour as deque$addFirst.
    Runtime.recordVirtualWrite(that);
    that.addLast(value);
  }

  public static <T> Iterator<T> deque$descendingIterator(final Deque<T> that) {
    Runtime.recordVirtualRead(that);
    // The reverse-order iterator is registered as an alias of the deque, like the forward
    // iterators.
    return Runtime.recordVirtualAlias(that.descendingIterator(), that);
  }

  public static <T> T deque$getFirst(final Deque<T> that) {
    // Throws NoSuchElementException on an empty deque after the read.
    Runtime.recordVirtualRead(that);
    return that.getFirst();
  }

  public static <T> T deque$getLast(final Deque<T> that) {
    // Throws NoSuchElementException on an empty deque after the read.
    Runtime.recordVirtualRead(that);
    return that.getLast();
  }

  public static <T> boolean deque$offerFirst(final Deque<T> that, final T value) {
    // Returns false instead of throwing when a bounded deque is full; the write is recorded in
    // both cases.
    Runtime.recordVirtualWrite(that);
    return that.offerFirst(value);
  }

  public static <T> boolean deque$offerLast(final Deque<T> that, final T value) {
    // Tail counterpart of deque$offerFirst, with the same false-on-full result.
    Runtime.recordVirtualWrite(that);
    return that.offerLast(value);
  }

  public static <T> T deque$peekFirst(final Deque<T> that) {
    // Returns null when the deque is empty.
    Runtime.recordVirtualRead(that);
    return that.peekFirst();
  }

  public static <T> T deque$peekLast(final Deque<T> that) {
    // Returns null when the deque is empty.
    Runtime.recordVirtualRead(that);
    return that.peekLast();
  }

  public static <T> T deque$pollFirst(final Deque<T> that) {
    // Removes the head, or returns null when empty; the write is recorded even then.
    Runtime.recordVirtualWrite(that);
    return that.pollFirst();
  }

  public static <T> T deque$pollLast(final Deque<T> that) {
    // Removes the tail, or returns null when empty; the write is recorded even then.
    Runtime.recordVirtualWrite(that);
    return that.pollLast();
  }

  public static <T> T deque$pop(final Deque<T> that) {
    // Stack-style pop from the head, equivalent to removeFirst, so an empty deque throws.
    Runtime.recordVirtualWrite(that);
    return that.pop();
  }

  public static <T> void deque$push(final Deque<T> that, final T value) {
    // Stack-style push onto the head, equivalent to addFirst: after push(a) then push(b),
    // deque$pop returns b.
    Runtime.recordVirtualWrite(that);
    that.push(value);
  }

  public static <T> T deque$removeFirst(final Deque<T> that) {
    // Throws NoSuchElementException on an empty deque, after the write is recorded.
    Runtime.recordVirtualWrite(that);
    return that.removeFirst();
  }

  public static <T> boolean deque$removeFirstOccurrence(final Deque<T> that, final Object val) {
    // Scans from the head and removes the first equal element; for [a, b, a] only index 0 goes.
    Runtime.recordVirtualWrite(that);
    return that.removeFirstOccurrence(val);
  }

  public static <T> T deque$removeLast(final Deque<T> that) {
    // Throws NoSuchElementException on an empty deque, after the write is recorded.
    Runtime.recordVirtualWrite(that);
    return that.removeLast();
  }

  public static <T> boolean deque$removeLastOccurrence(final Deque<T> that, final Object val) {
    // Scans from the tail and removes the last equal element; for [a, b, a] only index 2 goes.
    Runtime.recordVirtualWrite(that);
    return that.removeLastOccurrence(val);
  }

  public static <T> String arraydeque$toString(final ArrayDeque<T> that) {
    // Formats every element, so the deque is reported as read.
    Runtime.recordVirtualRead(that);
    return that.toString();
  }

  public static <T> ArrayDeque<T> arraydeque$clone(final ArrayDeque<T> that) {
    Runtime.recordVirtualRead(that);
    // The clone is typed as ArrayDeque and shares element references, but not storage, with that;
    // it is not aliased.
    return that.clone();
  }

  public static <T> Object linkedlist$clone(final LinkedList<T> that) {
    Runtime.recordVirtualRead(that);
    // The clone is a separate list with the same element references and is returned as Object
    // without alias registration.
    return that.clone();
  }

  public static <T> String abstractmap$toString(final AbstractSet<T> that) {
    // Third overload of this name, chosen when the argument is an AbstractSet.
    Runtime.recordVirtualRead(that);
    return that.toString();
  }

  public static <T> Comparator<? super T> sortedset$comparator(final SortedSet<T> that) {
    // Fixed at construction, so nothing is reported; null means natural ordering.
    return that.comparator();
  }

  public static <T> T sortedset$first(final SortedSet<T> that) {
    // Throws NoSuchElementException on an empty set after the read.
    Runtime.recordVirtualRead(that);
    return that.first();
  }

  public static <T> SortedSet<T> sortedset$headSet(final SortedSet<T> that, final T value) {
    Runtime.recordVirtualRead(that);
    // The head set holds elements strictly below value, so {1, 3, 5} with 3 gives {1}; it is a
    // live view and is aliased to that.
    return Runtime.recordVirtualAlias(that.headSet(value), that);
  }

  public static <T> T sortedset$last(final SortedSet<T> that) {
    // Throws NoSuchElementException on an empty set after the read.
    Runtime.recordVirtualRead(that);
    return that.last();
  }

  public static <T> SortedSet<T> sortedset$subSet(
      final SortedSet<T> that, final T from, final T to) {
    Runtime.recordVirtualRead(that);
    // The range is from inclusive to exclusive: {1, 3, 5} with 1 and 5 gives {1, 3}; the view is
    // aliased to that.
    return Runtime.recordVirtualAlias(that.subSet(from, to), that);
  }

  public static <T> SortedSet<T> sortedset$tailSet(final SortedSet<T> that, final T value) {
    Runtime.recordVirtualRead(that);
    // Elements at or above value: {1, 3, 5} with 3 gives {3, 5}, as an aliased view.
    return Runtime.recordVirtualAlias(that.tailSet(value), that);
  }

  public static <T> T navigableset$ceiling(final NavigableSet<T> that, final T value) {
    Runtime.recordVirtualRead(that);
    // Smallest element at or above value, or null: {1, 3, 5} with 4 gives 5.
    return that.ceiling(value);
  }

  public static <T> Iterator<T> navigableset$descendingIterator(final NavigableSet<T> that) {
    Runtime.recordVirtualRead(that);
    // The reverse iterator is aliased to the set, like the forward one.
    return Runtime.recordVirtualAlias(that.descendingIterator(), that);
  }

  public static <T> NavigableSet<T> navigableset$descendingSet(final NavigableSet<T> that) {
    Runtime.recordVirtualRead(that);
    // The reverse-ordered view shares storage with that, so it is aliased.
    return Runtime.recordVirtualAlias(that.descendingSet(), that);
  }

  public static <T> T navigableset$floor(final NavigableSet<T> that, final T value) {
    Runtime.recordVirtualRead(that);
    // Largest element at or below value, or null: {1, 3, 5} with 4 gives 3.
    return that.floor(value);
  }

  public static <T> NavigableSet<T> navigableset$headSet(
      final NavigableSet<T> that, final T val, final boolean incl) {
    Runtime.recordVirtualRead(that);
    // incl decides whether val itself is included: {1, 3, 5} with 3 and true gives {1, 3}.
    return Runtime.recordVirtualAlias(that.headSet(val, incl), that);
  }

  public static <T> T navigableset$higher(final NavigableSet<T> that, final T value) {
    // Strictly greater element, or null: {1, 3, 5} with 3 gives 5.
    Runtime.recordVirtualRead(that);
    return that.higher(value);
  }

  public static <T> T navigableset$lower(final NavigableSet<T> that, final T value) {
    // Strictly smaller element, or null: {1, 3, 5} with 3 gives 1.
    Runtime.recordVirtualRead(that);
    return that.lower(value);
  }

  public static <T> T navigableset$pollFirst(final NavigableSet<T> that) {
    // Removes the smallest element, returning null when the set is empty; the write is recorded
    // either way.
    Runtime.recordVirtualWrite(that);
    return that.pollFirst();
  }

  public static <T> T navigableset$pollLast(final NavigableSet<T> that) {
    // Removes the largest element, returning null when the set is empty; the write is recorded
    // either way.
    Runtime.recordVirtualWrite(that);
    return that.pollLast();
  }

  public static <T> NavigableSet<T> navigableset$subSet(
      final NavigableSet<T> that,
      final T from,
      final boolean fromInc,
      final T to,
      final boolean toInc) {
    Runtime.recordVirtualRead(that);
    // Each bound has its own inclusion flag: {1, 3, 5} with 1, false, 5 and true gives {3, 5}; the
    // view is aliased.
    return Runtime.recordVirtualAlias(that.subSet(from, fromInc, to, toInc), that);
  }

  public static <T> NavigableSet<T> navigableset$tailSet(
      final NavigableSet<T> that, final T val, final boolean incl) {
    Runtime.recordVirtualRead(that);
    // {1, 3, 5} with 3 and false gives {5}; the view is aliased to that.
    return Runtime.recordVirtualAlias(that.tailSet(val, incl), that);
  }

  public static <T> Object treeset$clone(final TreeSet<T> that) {
    // A shallow copy with its own tree; it is not aliased.
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  public static <T extends Enum<T>> EnumSet<T> enumset$clone(final EnumSet<T> that) {
    // The copy is a separate EnumSet with the same members; it is not aliased.
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  public static <T extends Enum<T>> Object hashset$clone(final HashSet<T> that) {
    // A shallow copy with its own table; it is not aliased.
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  public static <K, V> void map$clear(final Map<K, V> that) {
    // Recorded as a write even when the map is already empty.
    Runtime.recordVirtualWrite(that);
    that.clear();
  }

  public static <K, V> V map$compute(
      final Map<K, V> that, final K key, final BiFunction<? super K, ? super V, ? extends V> f) {
    Runtime.recordVirtualWrite(that);
    // The write is recorded before the remapping runs; if f returns null, the key is removed,
    // which is still a write.
    return that.compute(key, f);
  }

  public static <K, V> V map$computeIfAbsent(
      final Map<K, V> that, final K key, final Function<? super K, ? extends V> f) {
    Runtime.recordVirtualWrite(that);
    // The write is recorded even when key is already present and f is never called, leaving the
    // map unchanged.
    return that.computeIfAbsent(key, f);
  }

  public static <K, V> V map$computeIfPresent(
      final Map<K, V> that, final K key, final BiFunction<? super K, ? super V, ? extends V> f) {
    Runtime.recordVirtualWrite(that);
    // The write is recorded even when key is absent and f is not called.
    return that.computeIfPresent(key, f);
  }

  public static <K, V> boolean map$containsKey(final Map<K, V> that, final K key) {
    Runtime.recordVirtualRead(that);
    // A lookup only, so the map is reported as read.
    return that.containsKey(key);
  }

  public static <K, V> boolean map$containsValue(final Map<K, V> that, final V value) {
    Runtime.recordVirtualRead(that);
    // May scan every value, and is reported as a read.
    return that.containsValue(value);
  }

  public static <K, V> Set<Map.Entry<K, V>> map$entrySet(final Map<K, V> that) {
    Runtime.recordVirtualRead(that);
    // The entry set is a live view, so it is aliased; entries reached through it can then be
    // linked to the map.
    return Runtime.recordVirtualAlias(that.entrySet(), that);
  }

  public static <K, V> boolean map$equals(final Map<K, V> that, final Object value) {
    Runtime.recordVirtualRead(that);
    // value may be any object; both sides are reported as read before the comparison.
    Runtime.recordVirtualRead(value);
    return that.equals(value);
  }

  public static <K, V> void map$forEach(
      final Map<K, V> that, final BiConsumer<? super K, ? super V> consumer) {
    Runtime.recordVirtualRead(that);
    // One read covers the whole iteration; the consumer's own work is not reported here.
    that.forEach(consumer);
  }

  public static <K, V> V map$get(final Map<K, V> that, final K key) {
    Runtime.recordVirtualRead(that);
    // Returns null both for an absent key and for a key mapped to null, so callers that must tell
    // these apart need map$containsKey.
    return that.get(key);
  }

  public static <K, V> V map$getOrDefault(final Map<K, V> that, final K key, final V defval) {
    Runtime.recordVirtualRead(that);
    // defval is returned only when key is absent; a key present with a null value returns null.
    return that.getOrDefault(key, defval);
  }

  public static <K, V> int map$hashCode(final Map<K, V> that) {
    // Unlike collection$hashCode, this wrapper makes no report even though the hash covers every
    // entry.
    return that.hashCode();
  }

  public static <K, V> boolean map$isEmpty(final Map<K, V> that) {
    // Emptiness is content, so a read is reported.
    Runtime.recordVirtualRead(that);
    return that.isEmpty();
  }

  public static <K, V> Set<K> map$keySet(final Map<K, V> that) {
    Runtime.recordVirtualRead(that);
    // The key set is a live view of the map and is aliased to it; removing from the view removes
    // mappings.
    return Runtime.recordVirtualAlias(that.keySet(), that);
  }

  public static <K, V> V map$merge(
      final Map<K, V> that,
      final K key,
      final V value,
      final BiFunction<? super V, ? super V, ? extends V> f) {
    // With {"a": 1}, merging key "a" and value 1 using Integer::sum gives 2; for an absent key
    // value is stored as is, and a null result from f removes the key.
    Runtime.recordVirtualWrite(that);
    return that.merge(key, value, f);
  }

  /*
   * Static wrapper methods for maps, sorted and navigable maps, dictionaries, hashtables, bit sets
   * and arrays. Most wrappers record a virtual read or write on their receiver and then delegate to
   * the wrapped call; views returned by the wrapped call are recorded as aliases of the receiver.
   */

  public static <K, V> V map$put(Map<K, V> that, K key, V value) {
    Runtime.recordVirtualWrite(that);
    // Returns the previous value or null; the write is recorded even when the same value is stored
    // again.
    return that.put(key, value);
  }

  public static <K, V> void map$putAll(Map<K, V> that, Map<? extends K, ? extends V> map) {
    // Here the target is reported before the source, the reverse of collection$addAll.
    Runtime.recordVirtualWrite(that);
    Runtime.recordVirtualRead(map);
    that.putAll(map);
  }

  public static <K, V> V map$putIfAbsent(Map<K, V> that, K key, V value) {
    // Returns the existing value when key is present, leaving the map unchanged, yet the write is
    // still recorded.
    Runtime.recordVirtualWrite(that);
    return that.putIfAbsent(key, value);
  }

  public static <K, V> V map$remove(Map<K, V> that, Object key) {
    // Returns the removed value or null; an absent key still produces a write record.
    Runtime.recordVirtualWrite(that);
    return that.remove(key);
  }

  public static <K, V> boolean map$remove(Map<K, V> that, Object key, Object value) {
    // Removes only when key maps to an equal value and returns whether it did; the write is
    // recorded in both cases.
    Runtime.recordVirtualWrite(that);
    return that.remove(key, value);
  }

  public static <K, V> V map$replace(Map<K, V> that, K key, V value) {
    // Replaces only an existing mapping and returns the old value, or null when key is absent.
    Runtime.recordVirtualWrite(that);
    return that.replace(key, value);
  }

  public static <K, V> boolean map$replace(Map<K, V> that, K key, V oldValue, V newValue) {
    // Replaces only when the current value equals oldValue: with {"k": 1}, oldValue 2 fails and
    // returns false.
    Runtime.recordVirtualWrite(that);
    return that.replace(key, oldValue, newValue);
  }

  public static <K, V> void map$replaceAll(Map<K, V> that, BiFunction<? super K, ? super V, ? extends V> function) {
    // Every value is replaced in place by function's result, covered by one write.
    Runtime.recordVirtualWrite(that);
    that.replaceAll(function);
  }

  public static <K, V> int map$size(Map<K, V> that) {
    // The entry count is reported as a read.
    Runtime.recordVirtualRead(that);
    return that.size();
  }

  public static <K, V> Collection<V> map$values(Map<K, V> that) {
    Runtime.recordVirtualRead(that);
    // The values collection is a live view, so it is aliased; removing from it removes mappings.
    return Runtime.recordVirtualAlias(that.values(), that);
  }

  public static <K, V> boolean mapentry$equals(Map.Entry<K, V> that, Object o) {
    // Entry comparison reports nothing; the entry is not recorded as read.
    return that.equals(o);
  }

  public static <K, V> K mapentry$getKey(Map.Entry<K, V> that) {
    // Key access reports nothing.
    return that.getKey();
  }

  public static <K, V> V mapentry$getValue(Map.Entry<K, V> that) {
    // Value access reports nothing, so reads through an entry are not recorded even though
    // mapentry$setValue records writes.
    return that.getValue();
  }

  public static <K, V> int mapentry$hashCode(Map.Entry<K, V> that) {
    // Hashing the entry reports nothing.
    return that.hashCode();
  }

  public static <K, V> V mapentry$setValue(Map.Entry<K, V> that, V newValue) {
    // The write is recorded on the entry object; entries from map$entrySet or the navigable-map
    // entry wrappers were aliased to their map when obtained.
    Runtime.recordVirtualWrite(that);
    return that.setValue(newValue);
  }

  public static <K, V> Comparator<? super K> map$comparator(SortedMap<K, V> that) {
    // The name has a map$ prefix but takes a SortedMap; the comparator is fixed at construction,
    // so nothing is reported.
    return that.comparator();
  }

  public static <K, V> K sortedmap$firstKey(SortedMap<K, V> that) {
    // Throws NoSuchElementException on an empty map after the read.
    Runtime.recordVirtualRead(that);
    return that.firstKey();
  }

  public static <K, V> SortedMap<K, V> sortedmap$headMap(SortedMap<K, V> that, K toKey) {
    Runtime.recordVirtualRead(that);
    // Keys strictly below toKey form a live view, aliased to that.
    return Runtime.recordVirtualAlias(that.headMap(toKey), that);
  }

  public static <K, V> K sortedmap$lastKey(SortedMap<K, V> that) {
    // Throws NoSuchElementException on an empty map after the read.
    Runtime.recordVirtualRead(that);
    return that.lastKey();
  }

  public static <K, V> SortedMap<K, V> sortedmap$subMap(SortedMap<K, V> that, K fromKey, K toKey) {
    Runtime.recordVirtualRead(that);
    // Keys in [fromKey, toKey) form an aliased view: keys {1, 3, 5} with 1 and 5 give {1, 3}.
    return Runtime.recordVirtualAlias(that.subMap(fromKey, toKey), that);
  }

  public static <K, V> SortedMap<K, V> sortedmap$tailMap(SortedMap<K, V> that, K fromKey) {
    Runtime.recordVirtualRead(that);
    // Keys at or above fromKey form an aliased view.
    return Runtime.recordVirtualAlias(that.tailMap(fromKey), that);
  }

  public static <K, V> Map.Entry<K, V> navigablemap$ceilingEntry(NavigableMap<K, V> that, K key) {
    Runtime.recordVirtualRead(that);
    // The entry for the smallest key at or above key is aliased to the map; when there is none the
    // result is null, and that null is what goes to recordVirtualAlias.
    return Runtime.recordVirtualAlias(that.ceilingEntry(key), that);
  }

  public static <K, V> K navigablemap$ceilingKey(NavigableMap<K, V> that, K key) {
    Runtime.recordVirtualRead(that);
    // Returns a key, not a view, so no alias is registered: keys {1, 3, 5} with 4 give 5.
    return that.ceilingKey(key);
  }

  public static <K, V> NavigableSet<K> navigablemap$descendingKeySet(NavigableMap<K, V> that) {
    Runtime.recordVirtualRead(that);
    // The descending key set is a live view and is aliased.
    return Runtime.recordVirtualAlias(that.descendingKeySet(), that);
  }

  public static <K, V> NavigableMap<K, V> navigablemap$descendingMap(NavigableMap<K, V> that) {
    Runtime.recordVirtualRead(that);
    // The reverse-ordered map is a live view and is aliased.
    return Runtime.recordVirtualAlias(that.descendingMap(), that);
  }

  public static <K, V> Map.Entry<K, V> navigablemap$firstEntry(NavigableMap<K, V> that) {
    Runtime.recordVirtualRead(that);
    // The lowest entry, or null for an empty map, passes through recordVirtualAlias.
    return Runtime.recordVirtualAlias(that.firstEntry(), that);
  }

  public static <K, V> K navigablemap$firstKey(NavigableMap<K, V> that) {
    Runtime.recordVirtualRead(that);
    // Throws NoSuchElementException on an empty map, unlike navigablemap$firstEntry, which returns
    // null.
    return that.firstKey();
  }

  public static <K, V> Map.Entry<K, V> navigablemap$floorEntry(NavigableMap<K, V> that, K key) {
    Runtime.recordVirtualRead(that);
    // The entry for the largest key at or below key, or null, is aliased to the map.
    return Runtime.recordVirtualAlias(that.floorEntry(key), that);
  }

  public static <K, V> K navigablemap$floorKey(NavigableMap<K, V> that, K key) {
    Runtime.recordVirtualRead(that);
    // keys {1, 3, 5} with 4 give 3, and with 0 give null.
    return that.floorKey(key);
  }

  public static <K, V> NavigableMap<K, V> navigablemap$headMap(NavigableMap<K, V> that, K toKey, boolean inclusive) {
    Runtime.recordVirtualRead(that);
    // inclusive decides whether toKey itself is included in the aliased view.
    return Runtime.recordVirtualAlias(that.headMap(toKey, inclusive), that);
  }

  public static <K, V> Map.Entry<K, V> navigablemap$higherEntry(NavigableMap<K, V> that, K key) {
    Runtime.recordVirtualRead(that);
    // The entry for the smallest key strictly above key, or null, is aliased.
    return Runtime.recordVirtualAlias(that.higherEntry(key), that);
  }

  public static <K, V> K navigablemap$higherKey(NavigableMap<K, V> that, K key) {
    Runtime.recordVirtualRead(that);
    // keys {1, 3, 5} with 3 give 5.
    return that.higherKey(key);
  }

  public static <K, V> Map.Entry<K, V> navigablemap$lastEntry(NavigableMap<K, V> that) {
    Runtime.recordVirtualRead(that);
    // The highest entry, or null for an empty map, is aliased.
    return Runtime.recordVirtualAlias(that.lastEntry(), that);
  }

  public static <K, V> K navigablemap$lastKey(NavigableMap<K, V> that) {
    Runtime.recordVirtualRead(that);
    // Throws NoSuchElementException on an empty map.
    return that.lastKey();
  }

  public static <K, V> Map.Entry<K, V> navigablemap$lowerEntry(NavigableMap<K, V> that, K key) {
    Runtime.recordVirtualRead(that);
    // The entry for the largest key strictly below key, or null, is aliased.
    return Runtime.recordVirtualAlias(that.lowerEntry(key), that);
  }

  public static <K, V> K navigablemap$lowerKey(NavigableMap<K, V> that, K key) {
    Runtime.recordVirtualRead(that);
    // keys {1, 3, 5} with 3 give 1.
    return that.lowerKey(key);
  }

  public static <K, V> NavigableSet<K> navigablemap$navigableKeySet(NavigableMap<K, V> that) {
    Runtime.recordVirtualRead(that);
    // The navigable key set is a live view and is aliased.
    return Runtime.recordVirtualAlias(that.navigableKeySet(), that);
  }

  public static <K, V> Map.Entry<K, V> navigablemap$pollFirstEntry(NavigableMap<K, V> that) {
    Runtime.recordVirtualWrite(that);
    // Recorded as a write because the lowest mapping is removed; the returned entry, or null for
    // an empty map, is still aliased to the map.
    return Runtime.recordVirtualAlias(that.pollFirstEntry(), that);
  }

  public static <K, V> Map.Entry<K, V> navigablemap$pollLastEntry(NavigableMap<K, V> that) {
    Runtime.recordVirtualWrite(that);
    // Removes the highest mapping; the returned entry is aliased to the map like the one from
    // navigablemap$pollFirstEntry.
    return Runtime.recordVirtualAlias(that.pollLastEntry(), that);
  }

  public static <K, V> NavigableMap<K, V> navigablemap$subMap(
      NavigableMap<K, V> that,
      K fromKey,
      boolean fromInclusive,
      K toKey,
      boolean toInclusive) {
    Runtime.recordVirtualRead(that);
    // Each bound has its own inclusion flag: keys {1, 3, 5} with 1, true, 5 and false give {1, 3}.
    return Runtime.recordVirtualAlias(
        that.subMap(fromKey, fromInclusive, toKey, toInclusive), that);
  }

  public static <K, V> NavigableMap<K, V> navigablemap$tailMap(
      NavigableMap<K, V> that,
      K fromKey,
      boolean inclusive) {
    Runtime.recordVirtualRead(that);
    // inclusive decides whether fromKey itself is included in the aliased view.
    return Runtime.recordVirtualAlias(that.tailMap(fromKey, inclusive), that);
  }

  public static <K, V> String abstractmap$toString(AbstractMap<K, V> that) {
    // Fourth overload of this name, chosen for AbstractMap arguments; formatting visits every
    // entry.
    Runtime.recordVirtualRead(that);
    return that.toString();
  }

  public static <K extends Enum<K>, V> EnumMap<K, V> enummap$clone(EnumMap<K, V> that) {
    // A separate EnumMap with the same mappings; it is not aliased.
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  public static <K extends Enum<K>, V> Object enummap$put(EnumMap<K, V> that, K key, V value) {
    // Returns the previous value, typed here as Object; a null key throws NullPointerException
    // after the write is recorded.
    Runtime.recordVirtualWrite(that);
    return that.put(key, value);
  }

  public static <K, V> Object hashmap$clone(HashMap<K, V> that) {
    // A shallow copy with its own table; it is not aliased.
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  public static <K, V> Object treemap$clone(TreeMap<K, V> that) {
    // A shallow copy with its own tree; it is not aliased.
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  public static <K, V> Object identityhashmap$clone(IdentityHashMap<K, V> that) {
    // A shallow copy that keeps identity-based key comparison; it is not aliased.
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  public static <K, V> Enumeration<V> dictionary$elements(Dictionary<K, V> that) {
    // The value enumeration is returned directly, without alias registration.
    Runtime.recordVirtualRead(that);
    return that.elements();
  }

  public static <K, V> V dictionary$get(Dictionary<K, V> that, Object key) {
    // Returns null for an absent key; Hashtable subclasses reject a null key with
    // NullPointerException, after the read.
    Runtime.recordVirtualRead(that);
    return that.get(key);
  }

  public static <K, V> boolean dictionary$isEmpty(Dictionary<K, V> that) {
    // Emptiness is reported as a read.
    Runtime.recordVirtualRead(that);
    return that.isEmpty();
  }

  public static <K, V> Enumeration<K> dictionary$keys(Dictionary<K, V> that) {
    // The key enumeration is returned directly, without alias registration.
    Runtime.recordVirtualRead(that);
    return that.keys();
  }

  public static <K, V> V dictionary$put(Dictionary<K, V> that, K key, V value) {
    // Returns the previous value or null; Hashtable rejects null keys and values after the write
    // is recorded.
    Runtime.recordVirtualWrite(that);
    return that.put(key, value);
  }

  public static <K, V> V dictionary$remove(Dictionary<K, V> that, K key) {
    // Returns the removed value, or null when key is absent; the write is recorded either way.
    Runtime.recordVirtualWrite(that);
    return that.remove(key);
  }

  public static <K, V> int dictionary$size(Dictionary<K, V> that) {
    // The entry count is reported as a read.
    Runtime.recordVirtualRead(that);
    return that.size();
  }

  public static <K, V> Object hashtable$clone(Hashtable<K, V> that) {
    // A shallow copy that is not aliased.
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  public static <K, V> boolean hashtable$contains(Hashtable<K, V> that, K value) {
    // Hashtable.contains searches values, not keys, even though the parameter is typed K: with
    // {"a": 1}, contains(1) is true and contains("a") is false.
    Runtime.recordVirtualRead(that);
    return that.contains(value);
  }

  public static <K, V> String hashtable$toString(Hashtable<K, V> that) {
    // Formats every entry and is reported as a read.
    Runtime.recordVirtualRead(that);
    return that.toString();
  }

  public static void bitset$and(BitSet that, BitSet set) {
    // that is changed in place and set is only read: {1, 2, 3} and {2, 3, 4} leave that as {2, 3}.
    Runtime.recordVirtualWrite(that);
    Runtime.recordVirtualRead(set);
    that.and(set);
  }

  public static void bitset$andNot(BitSet that, BitSet set) {
    // Clears from that every bit set in set: {1, 2, 3} with {2} becomes {1, 3}.
    Runtime.recordVirtualWrite(that);
    Runtime.recordVirtualRead(set);
    that.andNot(set);
  }

  public static int bitset$cardinality(BitSet that) {
    // Counts set bits: {1, 5, 9} gives 3.
    Runtime.recordVirtualRead(that);
    return that.cardinality();
  }

  public static void bitset$clear(BitSet that) {
    // Clears every bit and is recorded as a write even when nothing was set.
    Runtime.recordVirtualWrite(that);
    that.clear();
  }

  public static void bitset$clear(BitSet that, int index) {
    // Clearing an already clear bit still produces a write record; a negative index throws
    // IndexOutOfBoundsException after it.
    Runtime.recordVirtualWrite(that);
    that.clear(index);
  }

  public static void bitset$clear(BitSet that, int fromIndex, int toIndex) {
    // Clears [fromIndex, toIndex): {1, 2, 3} with 1 and 3 leaves {3}.
    Runtime.recordVirtualWrite(that);
    that.clear(fromIndex, toIndex);
  }

  public static Object bitset$clone(BitSet that) {
    // An independent copy, not aliased.
    Runtime.recordVirtualRead(that);
    return that.clone();
  }

  public static boolean bitset$equals(BitSet that, Object obj) {
    // obj may be any object; both are reported as read, and equality compares set bits only, not
    // allocated size.
    Runtime.recordVirtualRead(that);
    Runtime.recordVirtualRead(obj);
    return that.equals(obj);
  }

  public static void bitset$flip(BitSet that, int index) {
    // Toggles one bit: {2} flipped at 2 becomes {}, and flipped at 4 becomes {2, 4}.
    Runtime.recordVirtualWrite(that);
    that.flip(index);
  }

  public static void bitset$flip(BitSet that, int fromIndex, int toIndex) {
    // Toggles [fromIndex, toIndex): {1} with 0 and 3 becomes {0, 2}.
    Runtime.recordVirtualWrite(that);
    that.flip(fromIndex, toIndex);
  }

  public static boolean bitset$get(BitSet that, int index) {
    // An index beyond length() reads as false rather than throwing; a negative index throws.
    Runtime.recordVirtualRead(that);
    return that.get(index);
  }

  public static BitSet bitset$get(BitSet that, int fromIndex, int toIndex) {
    // Returns a new BitSet with bits shifted so fromIndex lands at 0: {3, 5} with 3 and 6 gives
    // {0, 2}; the result is not aliased.
    Runtime.recordVirtualRead(that);
    return that.get(fromIndex, toIndex);
  }

  public static int bitset$hashCode(BitSet that) {
    // No report is made, even though the hash depends on the set bits.
    return that.hashCode();
  }

  public static boolean bitset$intersects(BitSet that, BitSet set) {
    // True when any bit is set in both: {1, 2} and {2, 3} give true.
    Runtime.recordVirtualRead(that);
    Runtime.recordVirtualRead(set);
    return that.intersects(set);
  }

  public static boolean bitset$isEmpty(BitSet that) {
    // True when no bit is set, regardless of allocated size.
    Runtime.recordVirtualRead(that);
    return that.isEmpty();
  }

  public static int bitset$length(BitSet that) {
    // The highest set bit plus one: {0, 9} gives 10, and an empty set gives 0.
    Runtime.recordVirtualRead(that);
    return that.length();
  }

  public static int bitset$nextClearBit(BitSet that, int fromIndex) {
    // First clear bit at or after fromIndex: {0, 1, 3} from 0 gives 2.
    Runtime.recordVirtualRead(that);
    return that.nextClearBit(fromIndex);
  }

  public static int bitset$nextSetBit(BitSet that, int fromIndex) {
    // First set bit at or after fromIndex, or -1: {0, 1, 3} from 2 gives 3.
    Runtime.recordVirtualRead(that);
    return that.nextSetBit(fromIndex);
  }

  public static void bitset$or(BitSet that, BitSet set) {
    // that gains every bit in set: {1} with {2, 3} becomes {1, 2, 3}.
    Runtime.recordVirtualWrite(that);
    Runtime.recordVirtualRead(set);
    that.or(set);
  }

  public static int bitset$previousClearBit(BitSet that, int fromIndex) {
    // Last clear bit at or before fromIndex, or -1: {0, 1} from 1 gives -1.
    Runtime.recordVirtualRead(that);
    return that.previousClearBit(fromIndex);
  }

  public static int bitset$previousSetBit(BitSet that, int fromIndex) {
    // Last set bit at or before fromIndex, or -1: {0, 4} from 3 gives 0.
    Runtime.recordVirtualRead(that);
    return that.previousSetBit(fromIndex);
  }

  public static void bitset$set(BitSet that, int index) {
    // Sets one bit, growing storage if needed.
    Runtime.recordVirtualWrite(that);
    that.set(index);
  }

  public static void bitset$set(BitSet that, int index, boolean value) {
    // value false clears the bit, so this one call covers both set and clear.
    Runtime.recordVirtualWrite(that);
    that.set(index, value);
  }

  public static void bitset$set(BitSet that, int fromIndex, int toIndex) {
    // Sets [fromIndex, toIndex): {} with 2 and 5 becomes {2, 3, 4}.
    Runtime.recordVirtualWrite(that);
    that.set(fromIndex, toIndex);
  }

  public static void bitset$set(BitSet that, int fromIndex, int toIndex, boolean value) {
    // Sets or clears [fromIndex, toIndex) depending on value.
    Runtime.recordVirtualWrite(that);
    that.set(fromIndex, toIndex, value);
  }

  public static int bitset$size(BitSet that) {
    // size is the number of bits of allocated storage, unlike length, which depends on the highest
    // set bit.
    Runtime.recordVirtualRead(that);
    return that.size();
  }

  public static IntStream bitset$stream(BitSet that) {
    // The stream of set indices is lazy; the read is reported once, at creation.
    Runtime.recordVirtualRead(that);
    return that.stream();
  }

  public static byte[] bitset$toByteArray(BitSet that) {
    // Little-endian bytes: {0} gives [1] and {8} gives [0, 1]; trailing zero bytes are dropped, so
    // an empty set gives an empty array.
    Runtime.recordVirtualRead(that);
    return that.toByteArray();
  }

  public static long[] bitset$toLongArray(BitSet that) {
    // Little-endian 64-bit words: {0, 64} gives [1, 1].
    Runtime.recordVirtualRead(that);
    return that.toLongArray();
  }

  public static String bitset$toString(BitSet that) {
    // The text lists set indices, for example "{1, 3}".
    Runtime.recordVirtualRead(that);
    return that.toString();
  }

  public static void bitset$xor(BitSet that, BitSet set) {
    // that keeps bits set in exactly one of the two: {1, 2} with {2, 3} becomes {1, 3}.
    Runtime.recordVirtualWrite(that);
    Runtime.recordVirtualRead(set);
    that.xor(set);
  }

  public static int static$$java__util__Arrays$$binarySearch(byte[] a, byte key) {
    // The array must be sorted ascending; an absent key returns -(insertion point) - 1, so {1, 3,
    // 5} with 4 gives -3.
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(byte[] a, int fromIndex, int toIndex, byte key) {
    // fromIndex is inclusive and toIndex exclusive, and a found index is absolute within a, not
    // relative to fromIndex.
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, fromIndex, toIndex, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(char[] a, char key) {
    // Same contract on a sorted char array; a missing key yields a negative insertion marker.
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(char[] a, int fromIndex, int toIndex, char key) {
    // Searches a[fromIndex..toIndex-1] only; only a is reported, and key is a plain value.
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, fromIndex, toIndex, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(double[] a, double key) {
    // Doubles are ordered as by Double.compare, so -0.0 sorts before 0.0 and NaN after every other
    // value.
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(double[] a, int fromIndex, int toIndex, double key) {
    // Range search with Double.compare ordering; the result is absolute in a.
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, fromIndex, toIndex, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(float[] a, float key) {
    // Floats use Float.compare ordering, with NaN last.
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(float[] a, int fromIndex, int toIndex, float key) {
    // Range search with Float.compare ordering.
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, fromIndex, toIndex, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(int[] a, int key) {
    // {2, 4, 6} with 6 gives 2, and with 1 gives -1, because the insertion point is 0.
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(int[] a, int fromIndex, int toIndex, int key) {
    // A fromIndex greater than toIndex throws IllegalArgumentException after the read is recorded.
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, fromIndex, toIndex, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(long[] a, long key) {
    // Same contract for long values.
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(long[] a, int fromIndex, int toIndex, long key) {
    // Range search over longs, returning an absolute index.
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, fromIndex, toIndex, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(Object[] a, Object key) {
    // Elements are compared by natural ordering, so they must be mutually Comparable or
    // ClassCastException is thrown.
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(Object[] a, int fromIndex, int toIndex, Object key) {
    // Range search by natural ordering, returning an absolute index.
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, fromIndex, toIndex, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(short[] a, short key) {
    // Same contract for short values.
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, key);
  }

  public static int static$$java__util__Arrays$$binarySearch(short[] a, int fromIndex, int toIndex, short key) {
    // Range search over shorts, returning an absolute index.
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, fromIndex, toIndex, key);
  }

  public static <T> int static$$java__util__Arrays$$binarySearch(T[] a, T key, Comparator<T> c) {
    // a must be sorted by c; a null c falls back to natural ordering.
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, key, c);
  }

  public static <T> int static$$java__util__Arrays$$binarySearch(T[] a, int fromIndex, int toIndex, T key, Comparator<T> c) {
    // Range search ordered by c, returning an absolute index.
    Runtime.recordVirtualRead(a);
    return Arrays.binarySearch(a, fromIndex, toIndex, key, c);
  }

  public static <T> boolean[] static$$java__util__Arrays$$copyOf(boolean[] original, int newLength) {
    // A longer newLength pads with false and a shorter one truncates; the copy is not aliased.
    Runtime.recordVirtualRead(original);
    return Arrays.copyOf(original, newLength);
  }

  public static byte[] static$$java__util__Arrays$$copyOf(byte[] original, int newLength) {
    // {1, 2} with newLength 4 gives {1, 2, 0, 0}; a negative newLength throws
    // NegativeArraySizeException after the read.
    Runtime.recordVirtualRead(original);
    return Arrays.copyOf(original, newLength);
  }

  public static char[] static$$java__util__Arrays$$copyOf(char[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOf(original, newLength);
  }

  public static double[] static$$java__util__Arrays$$copyOf(double[] original, int newLength) {
    // Padding uses 0.0.
    Runtime.recordVirtualRead(original);
    return Arrays.copyOf(original, newLength);
  }

  public static float[] static$$java__util__Arrays$$copyOf(float[] original, int newLength) {
    // Padding uses 0.0f.
    Runtime.recordVirtualRead(original);
    return Arrays.copyOf(original, newLength);
  }

  public static int[] static$$java__util__Arrays$$copyOf(int[] original, int newLength) {
    // {5, 6, 7} with newLength 2 gives {5, 6}.
    Runtime.recordVirtualRead(original);
    return Arrays.copyOf(original, newLength);
  }

  public static long[] static$$java__util__Arrays$$copyOf(long[] original, int newLength) {
    // Padding uses 0L.
    Runtime.recordVirtualRead(original);
    return Arrays.copyOf(original, newLength);
  }

  public static short[] static$$java__util__Arrays$$copyOf(short[] original, int newLength) {
    // Padding uses zero shorts.
    Runtime.recordVirtualRead(original);
    return Arrays.copyOf(original, newLength);
  }

  public static <T> T[] static$$java__util__Arrays$$copyOf(T[] original, int newLength) {
    // Padding uses null; the copy has the same runtime array type as original.
    Runtime.recordVirtualRead(original);
    return Arrays.copyOf(original, newLength);
  }

  public static <T, U> T[] static$$java__util__Arrays$$copyOf(
      U[] original,
      int newLength,
      Class<? extends T[]> newType) {
    Runtime.recordVirtualRead(original);
    // The copy has array type newType, so an element that newType cannot hold throws
    // ArrayStoreException after the read.
    return Arrays.copyOf(original, newLength, newType);
  }

  public static byte[] static$$java__util__Arrays$$copyOfRange(byte[] original, int from, int to) {
    Runtime.recordVirtualRead(original);
    // to may exceed the source length, and the extra slots are zero-filled: {1, 2, 3} with 1 and 5
    // gives {2, 3, 0, 0}.
    return Arrays.copyOfRange(original, from, to);
  }

  // Static wrappers around java.util.Arrays methods that record a virtual read or write on the
  // array before delegating the call.

  public static char[] static$$java__util__Arrays$$copyOfRange(char[] a, int from, int to) {
    // from must lie in 0..length; from greater than to throws IllegalArgumentException after the
    // read.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.copyOfRange(a, from, to);
  }

  public static double[] static$$java__util__Arrays$$copyOfRange(double[] a, int from, int to) {
    // Copies [from, to), zero-padding past the end of a.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.copyOfRange(a, from, to);
  }

  public static float[] static$$java__util__Arrays$$copyOfRange(float[] a, int from, int to) {
    // Copies [from, to), zero-padding past the end of a.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.copyOfRange(a, from, to);
  }

  public static int[] static$$java__util__Arrays$$copyOfRange(int[] a, int from, int to) {
    // {4, 5, 6} with 0 and 2 gives {4, 5}.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.copyOfRange(a, from, to);
  }

  public static long[] static$$java__util__Arrays$$copyOfRange(long[] a, int from, int to) {
    // Copies [from, to), padding with 0L.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.copyOfRange(a, from, to);
  }

  public static short[] static$$java__util__Arrays$$copyOfRange(short[] a, int from, int to) {
    // Copies [from, to), padding with zero shorts.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.copyOfRange(a, from, to);
  }

  public static <T> T[] static$$java__util__Arrays$$copyOfRange(T[] a, int from, int to) {
    // Padding past the end of a uses null.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.copyOfRange(a, from, to);
  }

  public static <T, U> T[] static$$java__util__Arrays$$copyOfRange(U[] a, int from, int to, Class<? extends T[]> newType) {
    Runtime.recordVirtualRead(a);
    // The result has array type newType; an incompatible element throws ArrayStoreException.
    return java.util.Arrays.copyOfRange(a, from, to, newType);
  }

  public static boolean static$$java__util__Arrays$$deepEquals(Object[] a, Object[] b) {
    // Nested arrays are compared element by element recursively, but only the two top-level arrays
    // are reported as read.
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(b);
    return java.util.Arrays.deepEquals(a, b);
  }

  public static int static$$java__util__Arrays$$deepHashCode(Object[] a) {
    // Nested arrays contribute content-based hashes; only the top-level array is reported.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.deepHashCode(a);
  }

  public static String static$$java__util__Arrays$$deepToString(Object[] a) {
    Runtime.recordVirtualRead(a);
    // Nested arrays are expanded, so {{1, 2}, {3}} prints as "[[1, 2], [3]]"; only the outer array
    // is reported.
    return java.util.Arrays.deepToString(a);
  }

  public static boolean static$$java__util__Arrays$$equals(boolean[] a, boolean[] b) {
    // Equal when both have the same length and elements; two nulls are equal.
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(b);
    return java.util.Arrays.equals(a, b);
  }

  public static boolean static$$java__util__Arrays$$equals(byte[] a, byte[] b) {
    // Both arrays are reported as read before the comparison.
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(b);
    return java.util.Arrays.equals(a, b);
  }

  public static boolean static$$java__util__Arrays$$equals(char[] a, char[] b) {
    // Compares char by char after a length check.
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(b);
    return java.util.Arrays.equals(a, b);
  }

  public static boolean static$$java__util__Arrays$$equals(double[] a, double[] b) {
    // Elements are compared by bit pattern as Double.equals does, so NaN equals NaN while 0.0 and
    // -0.0 differ.
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(b);
    return java.util.Arrays.equals(a, b);
  }

  public static boolean static$$java__util__Arrays$$equals(float[] a, float[] b) {
    // Uses Float.equals semantics, with the same NaN and signed-zero behaviour as the double
    // overload.
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(b);
    return java.util.Arrays.equals(a, b);
  }

  public static boolean static$$java__util__Arrays$$equals(int[] a, int[] b) {
    // {1, 2} and {1, 2} give true, and {1, 2} and {1, 2, 3} give false.
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(b);
    return java.util.Arrays.equals(a, b);
  }

  public static boolean static$$java__util__Arrays$$equals(long[] a, long[] b) {
    // Element-wise comparison of longs.
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(b);
    return java.util.Arrays.equals(a, b);
  }

  public static boolean static$$java__util__Arrays$$equals(Object[] a, Object[] b) {
    // Elements are compared with equals, one level deep; nested arrays are compared by reference.
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(b);
    return java.util.Arrays.equals(a, b);
  }

  public static boolean static$$java__util__Arrays$$equals(short[] a, short[] b) {
    // Element-wise comparison of shorts.
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(b);
    return java.util.Arrays.equals(a, b);
  }

  public static void static$$java__util__Arrays$$fill(boolean[] a, boolean b) {
    // Every slot receives b, and the whole array is reported as written.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, b);
  }

  public static void static$$java__util__Arrays$$fill(boolean[] a, int from, int to, boolean b) {
    // Fills [from, to): length 4 with 1, 3 and true gives {false, true, true, false}.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, from, to, b);
  }

  public static void static$$java__util__Arrays$$fill(byte[] a, byte b) {
    // Sets every byte to b.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, b);
  }

  public static void static$$java__util__Arrays$$fill(byte[] a, int from, int to, byte b) {
    // Fills [from, to); to greater than the length throws ArrayIndexOutOfBoundsException after the
    // write is reported.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, from, to, b);
  }

  public static void static$$java__util__Arrays$$fill(char[] a, char b) {
    // Sets every char to b.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, b);
  }

  public static void static$$java__util__Arrays$$fill(char[] a, int from, int to, char b) {
    // Fills the half-open range [from, to) with b.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, from, to, b);
  }

  public static void static$$java__util__Arrays$$fill(double[] a, double b) {
    // Sets every element to b.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, b);
  }

  public static void static$$java__util__Arrays$$fill(double[] a, int from, int to, double b) {
    // Fills [from, to) with b.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, from, to, b);
  }

  public static void static$$java__util__Arrays$$fill(float[] a, float b) {
    // Sets every element to b.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, b);
  }

  public static void static$$java__util__Arrays$$fill(float[] a, int from, int to, float b) {
    // Fills [from, to) with b.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, from, to, b);
  }

  public static void static$$java__util__Arrays$$fill(int[] a, int value) {
    // A zero-length array is still reported as written, even though nothing changes.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, value);
  }

  public static void static$$java__util__Arrays$$fill(int[] a, int from, int to, int value) {
    // Length 5 with 1, 3 and 7 gives {0, 7, 7, 0, 0}.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, from, to, value);
  }

  public static void static$$java__util__Arrays$$fill(long[] a, long value) {
    // Sets every element to value.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, value);
  }

  public static void static$$java__util__Arrays$$fill(long[] a, int from, int to, long value) {
    // Fills [from, to) with value.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, from, to, value);
  }

  public static void static$$java__util__Arrays$$fill(Object[] a, Object value) {
    // Every slot gets the same reference, so a mutable value is shared by all positions; a value
    // of the wrong type throws ArrayStoreException.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, value);
  }

  public static void static$$java__util__Arrays$$fill(Object[] a, int from, int to, Object value) {
    // Fills [from, to) with the same reference.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, from, to, value);
  }

  public static void static$$java__util__Arrays$$fill(short[] a, short value) {
    // Sets every element to value.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, value);
  }

  public static void static$$java__util__Arrays$$fill(short[] a, int from, int to, short value) {
    // Fills [from, to) with value.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.fill(a, from, to, value);
  }

  public static int static$$java__util__Arrays$$hashCode(boolean[] a) {
    // Content-based hash; a null array gives 0.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(byte[] a) {
    // Starts at 1 and multiplies by 31 before adding each element, so {1, 2} gives 31 * (31 * 1 +
    // 1) + 2 = 994.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(char[] a) {
    // Content-based hash over chars.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(double[] a) {
    // Hashes the bit pattern of each double.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(float[] a) {
    // Hashes the bit pattern of each float.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(int[] a) {
    // Same scheme as the byte overload: {1, 2} gives 994 and an empty array gives 1.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(long[] a) {
    // Content-based hash over longs.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(Object[] a) {
    // Uses each element's hashCode, with 0 for null, one level deep only.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(short[] a) {
    // Content-based hash over shorts.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.hashCode(a);
  }

  public static void static$$java__util__Arrays$$parallelPrefix(double[] a, DoubleBinaryOperator op) {
    // Replaces each element with the running combination: {1, 2, 3} with + gives {1, 3, 6}; op
    // should be associative, because the work may be split across threads.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelPrefix(a, op);
  }

  public static void static$$java__util__Arrays$$parallelPrefix(double[] a, int fromIndex, int toIndex, DoubleBinaryOperator op) {
    // Applies the running combination only over [fromIndex, toIndex).
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelPrefix(a, fromIndex, toIndex, op);
  }

  public static void static$$java__util__Arrays$$parallelPrefix(int[] a, IntBinaryOperator op) {
    // {1, 2, 3, 4} with + gives {1, 3, 6, 10}, and int overflow wraps silently.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelPrefix(a, op);
  }

  public static void static$$java__util__Arrays$$parallelPrefix(int[] a, int fromIndex, int toIndex, IntBinaryOperator op) {
    // Prefix over [fromIndex, toIndex) only; elements outside it stay as they were.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelPrefix(a, fromIndex, toIndex, op);
  }

  public static void static$$java__util__Arrays$$parallelPrefix(long[] a, LongBinaryOperator op) {
    // Running combination over longs, in place.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelPrefix(a, op);
  }

  public static void static$$java__util__Arrays$$parallelPrefix(long[] a, int fromIndex, int toIndex, LongBinaryOperator op) {
    // Range prefix over longs.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelPrefix(a, fromIndex, toIndex, op);
  }

  public static <T> void static$$java__util__Arrays$$parallelPrefix(T[] a, BinaryOperator<T> op) {
    // Running combination over references; op should be associative.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelPrefix(a, op);
  }

  public static <T> void static$$java__util__Arrays$$parallelPrefix(T[] a, int fromIndex, int toIndex, BinaryOperator<T> op) {
    // Range prefix over references.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelPrefix(a, fromIndex, toIndex, op);
  }

  public static void static$$java__util__Arrays$$parallelSetAll(double[] a, IntToDoubleFunction generator) {
    // a[i] becomes generator(i), possibly computed on several threads; the one write report is
    // made on the calling thread before that work starts.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSetAll(a, generator);
  }

  public static void static$$java__util__Arrays$$parallelSetAll(int[] a, IntUnaryOperator generator) {
    // Length 4 with i -> i * i gives {0, 1, 4, 9}.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSetAll(a, generator);
  }

  public static void static$$java__util__Arrays$$parallelSetAll(long[] a, IntToLongFunction generator) {
    // a[i] becomes generator(i), possibly in parallel.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSetAll(a, generator);
  }

  public static <T> void static$$java__util__Arrays$$parallelSetAll(T[] a, IntFunction<? extends T> generator) {
    // a[i] becomes generator(i), possibly in parallel; an incompatible result throws
    // ArrayStoreException.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSetAll(a, generator);
  }

  public static void static$$java__util__Arrays$$parallelSort(byte[] a) {
    // Sorts ascending in place, possibly splitting the work across threads.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a);
  }

  public static void static$$java__util__Arrays$$parallelSort(char[] a) {
    // Sorts ascending in place.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a);
  }

  public static void static$$java__util__Arrays$$parallelSort(double[] a) {
    // Sorts in Double.compare order, with -0.0 before 0.0 and NaN last.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a);
  }

  public static void static$$java__util__Arrays$$parallelSort(float[] a) {
    // Sorts in Float.compare order.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a);
  }

  public static void static$$java__util__Arrays$$parallelSort(int[] a) {
    // {3, 1, 2} becomes {1, 2, 3}.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a);
  }

  public static void static$$java__util__Arrays$$parallelSort(long[] a) {
    // Sorts ascending in place.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a);
  }

  public static void static$$java__util__Arrays$$parallelSort(short[] a) {
    // Sorts ascending in place.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a);
  }

  public static <T extends Comparable<T>> void static$$java__util__Arrays$$parallelSort(T[] a) {
    // Sorts by natural ordering, and the sort is stable.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a);
  }

  public static <T> void static$$java__util__Arrays$$parallelSort(T[] a, java.util.Comparator<T> cmp) {
    // Sorts by cmp, stable; a null cmp means natural ordering.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a, cmp);
  }

  public static void static$$java__util__Arrays$$parallelSort(byte[] a, int fromIndex, int toIndex) {
    // Sorts only [fromIndex, toIndex), leaving the rest untouched.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$parallelSort(char[] a, int fromIndex, int toIndex) {
    // Sorts only [fromIndex, toIndex).
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$parallelSort(double[] a, int fromIndex, int toIndex) {
    // Sorts only [fromIndex, toIndex), in Double.compare order.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$parallelSort(float[] a, int fromIndex, int toIndex) {
    // Sorts only [fromIndex, toIndex), in Float.compare order.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$parallelSort(int[] a, int fromIndex, int toIndex) {
    // {9, 3, 1, 0} with 0 and 3 becomes {1, 3, 9, 0}.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$parallelSort(long[] a, int fromIndex, int toIndex) {
    // Sorts only [fromIndex, toIndex).
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$parallelSort(short[] a, int fromIndex, int toIndex) {
    // Sorts only [fromIndex, toIndex).
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static <T extends Comparable<T>> void static$$java__util__Arrays$$parallelSort(T[] a, int fromIndex, int toIndex) {
    // Stable range sort by natural ordering.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static <T> void static$$java__util__Arrays$$parallelSort(T[] a, int fromIndex, int toIndex, java.util.Comparator<T> cmp) {
    // Stable range sort by cmp.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.parallelSort(a, fromIndex, toIndex, cmp);
  }

  public static void static$$java__util__Arrays$$setAll(double[] a, IntToDoubleFunction generator) {
    // Sequential a[i] = generator(i) for each index in order.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.setAll(a, generator);
  }

  public static void static$$java__util__Arrays$$setAll(int[] a, IntUnaryOperator generator) {
    // Length 3 with i -> 10 - i gives {10, 9, 8}.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.setAll(a, generator);
  }

  public static void static$$java__util__Arrays$$setAll(long[] a, IntToLongFunction generator) {
    // Sequential fill from the generator.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.setAll(a, generator);
  }

  public static <T> void static$$java__util__Arrays$$setAll(T[] a, IntFunction<? extends T> generator) {
    // Sequential fill from the generator; an incompatible result throws ArrayStoreException.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.setAll(a, generator);
  }

  public static void static$$java__util__Arrays$$sort(byte[] a) {
    // Sorts ascending in place on the calling thread.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a);
  }

  public static void static$$java__util__Arrays$$sort(char[] a) {
    // Sorts ascending in place.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a);
  }

  public static void static$$java__util__Arrays$$sort(double[] a) {
    // Sorts in Double.compare order.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a);
  }

  public static void static$$java__util__Arrays$$sort(float[] a) {
    // Sorts in Float.compare order.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a);
  }

  public static void static$$java__util__Arrays$$sort(int[] a) {
    // {5, -1, 3} becomes {-1, 3, 5}.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a);
  }

  public static void static$$java__util__Arrays$$sort(long[] a) {
    // Sorts ascending in place.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a);
  }

  public static void static$$java__util__Arrays$$sort(short[] a) {
    // Sorts ascending in place.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a);
  }

  public static <T extends Object & Comparable<T>> void static$$java__util__Arrays$$sort(T[] a) {
    // Stable sort by natural ordering; elements that are not mutually comparable throw
    // ClassCastException after the write is recorded.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a);
  }

  public static <T> void static$$java__util__Arrays$$sort(T[] a, java.util.Comparator<T> cmp) {
    // Stable sort by cmp; a null cmp means natural ordering.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a, cmp);
  }

  public static void static$$java__util__Arrays$$sort(byte[] a, int fromIndex, int toIndex) {
    // Sorts only [fromIndex, toIndex).
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$sort(char[] a, int fromIndex, int toIndex) {
    // Sorts only [fromIndex, toIndex).
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$sort(double[] a, int fromIndex, int toIndex) {
    // Sorts only [fromIndex, toIndex).
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$sort(float[] a, int fromIndex, int toIndex) {
    // Sorts only [fromIndex, toIndex).
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$sort(int[] a, int fromIndex, int toIndex) {
    // {4, 2, 8, 1} with 1 and 4 becomes {4, 1, 2, 8}.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$sort(long[] a, int fromIndex, int toIndex) {
    // Sorts only [fromIndex, toIndex).
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$sort(short[] a, int fromIndex, int toIndex) {
    // Sorts only [fromIndex, toIndex).
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a, fromIndex, toIndex);
  }

  public static <T extends Object & Comparable<T>> void static$$java__util__Arrays$$sort(T[] a, int fromIndex, int toIndex) {
    // Stable range sort by natural ordering.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a, fromIndex, toIndex);
  }

  public static <T> void static$$java__util__Arrays$$sort(T[] a, int fromIndex, int toIndex, java.util.Comparator<T> cmp) {
    // Stable range sort by cmp.
    Runtime.recordVirtualWrite(a);
    java.util.Arrays.sort(a, fromIndex, toIndex, cmp);
  }

  public static Spliterator.OfDouble static$$java__util__Arrays$$spliterator(double[] a) {
    // The spliterator reads a directly and is not aliased, so later traversal is not reported.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.spliterator(a);
  }

  public static Spliterator.OfDouble static$$java__util__Arrays$$spliterator(double[] a, int fromIndex, int toIndex) {
    // Covers [fromIndex, toIndex) of a, without alias registration.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.spliterator(a, fromIndex, toIndex);
  }

  public static Spliterator.OfInt static$$java__util__Arrays$$spliterator(int[] a) {
    // Reads a directly, without alias registration.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.spliterator(a);
  }

  public static Spliterator.OfInt static$$java__util__Arrays$$spliterator(int[] a, int fromIndex, int toIndex) {
    // Covers [fromIndex, toIndex) of a.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.spliterator(a, fromIndex, toIndex);
  }

  public static Spliterator.OfLong static$$java__util__Arrays$$spliterator(long[] a) {
    // Reads a directly, without alias registration.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.spliterator(a);
  }

  public static Spliterator.OfLong static$$java__util__Arrays$$spliterator(long[] a, int fromIndex, int toIndex) {
    // Covers [fromIndex, toIndex) of a.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.spliterator(a, fromIndex, toIndex);
  }

  public static <T> Spliterator<T> static$$java__util__Arrays$$spliterator(T[] a) {
    // Reads a directly, without alias registration.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.spliterator(a);
  }

  public static <T> Spliterator<T> static$$java__util__Arrays$$spliterator(T[] a, int fromIndex, int toIndex) {
    // Covers [fromIndex, toIndex) of a.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.spliterator(a, fromIndex, toIndex);
  }

  public static DoubleStream static$$java__util__Arrays$$stream(double[] a) {
    // The stream reads a lazily; the read is reported at creation, not at the terminal operation.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.stream(a);
  }

  public static DoubleStream static$$java__util__Arrays$$stream(double[] a, int startInclusive, int endExclusive) {
    // Streams a[startInclusive..endExclusive-1].
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.stream(a, startInclusive, endExclusive);
  }

  public static IntStream static$$java__util__Arrays$$stream(int[] a) {
    // Streams a lazily, reported once at creation.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.stream(a);
  }

  public static IntStream static$$java__util__Arrays$$stream(int[] a, int startInclusive, int endExclusive) {
    // {1, 2, 3, 4} with 1 and 3 streams 2 and 3.
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.stream(a, startInclusive, endExclusive);
  }

  /*
   * Static wrapper methods that forward calls on concurrent maps, queues, deques, and atomic types
   * to the underlying object, recording reads and writes through the Runtime helpers.
   */
	
/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceToLong (JLjava/util/function/ToLongBiFunction;JLjava/util/function/LongBinaryOperator;)J
	 *
	 */
	public static <K,V,U> long concurrenthashmap$reduceToLong(final ConcurrentHashMap<K,V> that, long par, java.util.function.ToLongBiFunction<? super K,? super V> f, long init, java.util.function.LongBinaryOperator g) {
		// par is the parallelism threshold: Long.MAX_VALUE keeps the reduction on the calling
		// thread, and 1 allows the most splitting; each mapping is transformed by f and combined
		// with g, starting from init.
		Runtime.recordVirtualRead(that);
		return that.reduceToLong(par, f, init, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceToInt (JLjava/util/function/ToIntBiFunction;ILjava/util/function/IntBinaryOperator;)I
	 *
	 */
	public static <K,V,U> int concurrenthashmap$reduceToInt(final ConcurrentHashMap<K,V> that, long par, java.util.function.ToIntBiFunction<? super K,? super V> f, int init, java.util.function.IntBinaryOperator g) {
		// Same as the long form with int results; sums that exceed int range wrap.
		Runtime.recordVirtualRead(that);
		return that.reduceToInt(par, f, init, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.forEachKey (JLjava/util/function/Consumer;)V
	 *
	 */
	public static <K,V> void concurrenthashmap$forEachKey(final ConcurrentHashMap<K,V> that, long par, java.util.function.Consumer<? super K> f) {
		// Every key goes to f, possibly on several threads when the map is larger than par.
		Runtime.recordVirtualRead(that);
		that.forEachKey(par, f);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.forEachKey (JLjava/util/function/Function;Ljava/util/function/Consumer;)V
	 *
	 */
	public static <K,V,U> void concurrenthashmap$forEachKey(final ConcurrentHashMap<K,V> that, long par, java.util.function.Function<? super K,? extends U> f, java.util.function.Consumer<? super U> g) {
		// Keys are transformed by f first, and a null transform result is skipped before g is
		// called.
		Runtime.recordVirtualRead(that);
		that.forEachKey(par, f, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.searchKeys (JLjava/util/function/Function;)Ljava/lang/Object;
	 *
	 */
	public static <K,V,U> U concurrenthashmap$searchKeys(final ConcurrentHashMap<K,V> that, long par, java.util.function.Function<? super K,? extends U> f) {
		// Returns the first non-null result of f, or null when none; with parallel traversal,
		// "first" may be any matching key.
		Runtime.recordVirtualRead(that);
		return that.searchKeys(par, f);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceKeys (JLjava/util/function/BiFunction;)Ljava/lang/Object;
	 *
	 */
	public static <K,V> K concurrenthashmap$reduceKeys(final ConcurrentHashMap<K,V> that, long par, java.util.function.BiFunction<? super K,? super K,? extends K> f) {
		// Combines keys pairwise with f; an empty map gives null.
		Runtime.recordVirtualRead(that);
		return that.reduceKeys(par, f);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceKeys (JLjava/util/function/Function;Ljava/util/function/BiFunction;)Ljava/lang/Object;
	 *
	 */
	public static <K,V,U> U concurrenthashmap$reduceKeys(final ConcurrentHashMap<K,V> that, long par, java.util.function.Function<? super K,? extends U> f, java.util.function.BiFunction<? super U,? super U,? extends U> g) {
		Runtime.recordVirtualRead(that);
		// Transforms then combines, skipping null transforms; returns null if every transform was
		// null.
		return that.reduceKeys(par, f, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceKeysToDouble (JLjava/util/function/ToDoubleFunction;DLjava/util/function/DoubleBinaryOperator;)D
	 *
	 */
	public static <K,V,U> double concurrenthashmap$reduceKeysToDouble(final ConcurrentHashMap<K,V> that, long par, java.util.function.ToDoubleFunction<? super K> f, double init, java.util.function.DoubleBinaryOperator g) {
		Runtime.recordVirtualRead(that);
		// Folds transformed keys into a double starting at init, for example summing string
		// lengths from 0.0.
		return that.reduceKeysToDouble(par, f, init, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceKeysToLong (JLjava/util/function/ToLongFunction;JLjava/util/function/LongBinaryOperator;)J
	 *
	 */
	public static <K,V,U> long concurrenthashmap$reduceKeysToLong(final ConcurrentHashMap<K,V> that, long par, java.util.function.ToLongFunction<? super K> f, long init, java.util.function.LongBinaryOperator g) {
		Runtime.recordVirtualRead(that);
		// Folds transformed keys into a long starting at init.
		return that.reduceKeysToLong(par, f, init, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceKeysToInt (JLjava/util/function/ToIntFunction;ILjava/util/function/IntBinaryOperator;)I
	 *
	 */
	public static <K,V,U> int concurrenthashmap$reduceKeysToInt(final ConcurrentHashMap<K,V> that, long par, java.util.function.ToIntFunction<? super K> f, int init, java.util.function.IntBinaryOperator g) {
		Runtime.recordVirtualRead(that);
		// Folds transformed keys into an int starting at init.
		return that.reduceKeysToInt(par, f, init, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.forEachValue (JLjava/util/function/Consumer;)V
	 *
	 */
	public static <K,V> void concurrenthashmap$forEachValue(final ConcurrentHashMap<K,V> that, long par, java.util.function.Consumer<? super V> f) {
		Runtime.recordVirtualRead(that);
		// Every value goes to f; the one read covers the whole traversal.
		that.forEachValue(par, f);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.forEachValue (JLjava/util/function/Function;Ljava/util/function/Consumer;)V
	 *
	 */
	public static <K,V,U> void concurrenthashmap$forEachValue(final ConcurrentHashMap<K,V> that, long par, java.util.function.Function<? super V,? extends U> f, java.util.function.Consumer<? super U> g) {
		Runtime.recordVirtualRead(that);
		// Values are transformed by f, and null results are skipped before g runs.
		that.forEachValue(par, f, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.searchValues (JLjava/util/function/Function;)Ljava/lang/Object;
	 *
	 */
	public static <K,V,U> U concurrenthashmap$searchValues(final ConcurrentHashMap<K,V> that, long par, java.util.function.Function<? super V,? extends U> f) {
		Runtime.recordVirtualRead(that);
		// Returns the first non-null result of f over values, or null.
		return that.searchValues(par, f);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceValues (JLjava/util/function/BiFunction;)Ljava/lang/Object;
	 *
	 */
	public static <K,V> V concurrenthashmap$reduceValues(final ConcurrentHashMap<K,V> that, long par, java.util.function.BiFunction<? super V,? super V,? extends V> f) {
		Runtime.recordVirtualRead(that);
		// Combines values pairwise; an empty map gives null.
		return that.reduceValues(par, f);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceValues (JLjava/util/function/Function;Ljava/util/function/BiFunction;)Ljava/lang/Object;
	 *
	 */
	public static <K,V,U> U concurrenthashmap$reduceValues(final ConcurrentHashMap<K,V> that, long par, java.util.function.Function<? super V,? extends U> f, java.util.function.BiFunction<? super U,? super U,? extends U> g) {
		Runtime.recordVirtualRead(that);
		// Transforms then combines values, skipping null transforms.
		return that.reduceValues(par, f, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceValuesToDouble (JLjava/util/function/ToDoubleFunction;DLjava/util/function/DoubleBinaryOperator;)D
	 *
	 */
	public static <K,V,U> double concurrenthashmap$reduceValuesToDouble(final ConcurrentHashMap<K,V> that, long par, java.util.function.ToDoubleFunction<? super V> f, double init, java.util.function.DoubleBinaryOperator g) {
		Runtime.recordVirtualRead(that);
		// Folds transformed values into a double from init.
		return that.reduceValuesToDouble(par, f, init, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceValuesToLong (JLjava/util/function/ToLongFunction;JLjava/util/function/LongBinaryOperator;)J
	 *
	 */
	public static <K,V,U> long concurrenthashmap$reduceValuesToLong(final ConcurrentHashMap<K,V> that, long par, java.util.function.ToLongFunction<? super V> f, long init, java.util.function.LongBinaryOperator g) {
		Runtime.recordVirtualRead(that);
		// Folds transformed values into a long from init: values {2, 3} mapped to themselves with
		// sum and init 0 give 5.
		return that.reduceValuesToLong(par, f, init, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceValuesToInt (JLjava/util/function/ToIntFunction;ILjava/util/function/IntBinaryOperator;)I
	 *
	 */
	public static <K,V,U> int concurrenthashmap$reduceValuesToInt(final ConcurrentHashMap<K,V> that, long par, java.util.function.ToIntFunction<? super V> f, int init, java.util.function.IntBinaryOperator g) {
		Runtime.recordVirtualRead(that);
		// Folds transformed values into an int from init.
		return that.reduceValuesToInt(par, f, init, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.forEachEntry (JLjava/util/function/Consumer;)V
	 *
	 */
	public static <K,V> void concurrenthashmap$forEachEntry(final ConcurrentHashMap<K,V> that, long par, java.util.function.Consumer<? super Map.Entry<K,V>> f) {
		Runtime.recordVirtualRead(that);
		// Each entry goes to f; entries reached this way are not aliased.
		that.forEachEntry(par, f);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.forEachEntry (JLjava/util/function/Function;Ljava/util/function/Consumer;)V
	 *
	 */
	public static <K,V,U> void concurrenthashmap$forEachEntry(final ConcurrentHashMap<K,V> that, long par, java.util.function.Function<Map.Entry<K,V>,? extends U> f, java.util.function.Consumer<? super U> g) {
		Runtime.recordVirtualRead(that);
		// Entries are transformed first, and null transforms are skipped.
		that.forEachEntry(par, f, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.searchEntries (JLjava/util/function/Function;)Ljava/lang/Object;
	 *
	 */
	public static <K,V,U> U concurrenthashmap$searchEntries(final ConcurrentHashMap<K,V> that, long par, java.util.function.Function<Map.Entry<K,V>,? extends U> f) {
		Runtime.recordVirtualRead(that);
		// Returns the first non-null result over entries, or null.
		return that.searchEntries(par, f);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceEntries (JLjava/util/function/BiFunction;)Ljava/util/Map$Entry;
	 *
	 */
	public static <K,V> Map.Entry<K,V> concurrenthashmap$reduceEntries(final ConcurrentHashMap<K,V> that, long par, java.util.function.BiFunction<Map.Entry<K,V>,Map.Entry<K,V>,? extends Map.Entry<K,V>> f) {
		Runtime.recordVirtualRead(that);
		// The combined entry, or null for an empty map, is aliased to the map, as the
		// navigable-map entry wrappers do.
		return Runtime.recordVirtualAlias(that.reduceEntries(par, f), that);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceEntries (JLjava/util/function/Function;Ljava/util/function/BiFunction;)Ljava/lang/Object;
	 *
	 */
	public static <K,V,U> U concurrenthashmap$reduceEntries(final ConcurrentHashMap<K,V> that, long par, java.util.function.Function<Map.Entry<K,V>,? extends U> f, java.util.function.BiFunction<? super U,? super U,? extends U> g) {
		Runtime.recordVirtualRead(that);
		// The result comes from f and g rather than being an entry of the map, so it is not
		// aliased.
		return that.reduceEntries(par, f, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceEntriesToDouble (JLjava/util/function/ToDoubleFunction;DLjava/util/function/DoubleBinaryOperator;)D
	 *
	 */
	public static <K,V,U> double concurrenthashmap$reduceEntriesToDouble(final ConcurrentHashMap<K,V> that, long par, java.util.function.ToDoubleFunction<Map.Entry<K,V>> f, double init, java.util.function.DoubleBinaryOperator g) {
		Runtime.recordVirtualRead(that);
		// Folds transformed entries into a double from init.
		return that.reduceEntriesToDouble(par, f, init, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceEntriesToLong (JLjava/util/function/ToLongFunction;JLjava/util/function/LongBinaryOperator;)J
	 *
	 */
	public static <K,V,U> long concurrenthashmap$reduceEntriesToLong(final ConcurrentHashMap<K,V> that, long par, java.util.function.ToLongFunction<Map.Entry<K,V>> f, long init, java.util.function.LongBinaryOperator g) {
		Runtime.recordVirtualRead(that);
		// Folds transformed entries into a long from init.
		return that.reduceEntriesToLong(par, f, init, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap.reduceEntriesToInt (JLjava/util/function/ToIntFunction;ILjava/util/function/IntBinaryOperator;)I
	 *
	 */
	public static <K,V,U> int concurrenthashmap$reduceEntriesToInt(final ConcurrentHashMap<K,V> that, long par, java.util.function.ToIntFunction<Map.Entry<K,V>> f, int init, java.util.function.IntBinaryOperator g) {
		Runtime.recordVirtualRead(that);
		// Folds transformed entries into an int from init.
		return that.reduceEntriesToInt(par, f, init, g);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap$KeySetView.getMap ()Ljava/util/concurrent/ConcurrentHashMap;
	 *
	 */
	public static <K,V> ConcurrentHashMap<K,V> keysetview$getMap(final ConcurrentHashMap.KeySetView<K,V> that) {
		// Returns the backing map without any report.
		return that.getMap();
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap$KeySetView.getMappedValue ()Ljava/lang/Object;
	 *
	 */
	public static <K,V> V keysetview$getMappedValue(final ConcurrentHashMap.KeySetView<K,V> that) {
		Runtime.recordVirtualRead(that);
		// Returns the value that add stores for new keys, or null when the view was made without
		// one, in which case add throws UnsupportedOperationException.
		return that.getMappedValue();
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentHashMap$KeySetView.toString ()Ljava/lang/String;
	 *
	 */
	public static <K,V> String keysetview$toString(final ConcurrentHashMap.KeySetView<K,V> that) {
		Runtime.recordVirtualRead(that);
		// Formats every key, reported as a read of the view.
		return that.toString();
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentNavigableMap.descendingMap ()Ljava/util/concurrent/ConcurrentNavigableMap;
	 *
	 */
	public static <K,V> ConcurrentNavigableMap<K,V> ConcurrentNavigableMap$descendingMap(final ConcurrentNavigableMap<K,V> that) {
		Runtime.recordVirtualRead(that);
		// The reverse-ordered view is aliased to that.
		return Runtime.recordVirtualAlias(that.descendingMap(), that);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentNavigableMap.headMap (Ljava/lang/Object;)Ljava/util/concurrent/ConcurrentNavigableMap;
	 *
	 */
	public static <K,V> ConcurrentNavigableMap<K,V> ConcurrentNavigableMap$headMap(final ConcurrentNavigableMap<K,V> that, K key) {
		Runtime.recordVirtualRead(that);
		// Keys strictly below key, as an aliased view.
		return Runtime.recordVirtualAlias(that.headMap(key), that);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentNavigableMap.headMap (Ljava/lang/Object;Z)Ljava/util/concurrent/ConcurrentNavigableMap;
	 *
	 */
	public static <K,V> ConcurrentNavigableMap<K,V> ConcurrentNavigableMap$headMap(final ConcurrentNavigableMap<K,V> that, K key, boolean incl) {
		Runtime.recordVirtualRead(that);
		// incl decides whether key itself is in the aliased view.
		return Runtime.recordVirtualAlias(that.headMap(key, incl), that);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentNavigableMap.keySet ()Ljava/util/NavigableSet;
	 *
	 */
	public static <K,V> NavigableSet<K> ConcurrentNavigableMap$keySet(final ConcurrentNavigableMap<K,V> that) {
		Runtime.recordVirtualRead(that);
		// For a ConcurrentNavigableMap the key set is a NavigableSet view and is aliased.
		return Runtime.recordVirtualAlias(that.keySet(), that);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentNavigableMap.navigableKeySet ()Ljava/util/NavigableSet;
	 *
	 */
	public static <K,V> NavigableSet<K> ConcurrentNavigableMap$navigableKeySet(final ConcurrentNavigableMap<K,V> that) {
		Runtime.recordVirtualRead(that);
		// Same view kind as the keySet wrapper, also aliased.
		return Runtime.recordVirtualAlias(that.navigableKeySet(), that);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentNavigableMap.subMap (Ljava/lang/Object;Ljava/lang/Object;)Ljava/util/concurrent/ConcurrentNavigableMap;
	 *
	 */
	public static <K,V> ConcurrentNavigableMap<K,V> ConcurrentNavigableMap$subMap(final ConcurrentNavigableMap<K,V> that, K from, K to) {
		Runtime.recordVirtualRead(that);
		// Keys in [from, to), as an aliased view.
		return Runtime.recordVirtualAlias(that.subMap(from, to), that);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentNavigableMap.subMap (Ljava/lang/Object;ZLjava/lang/Object;Z)Ljava/util/concurrent/ConcurrentNavigableMap;
	 *
	 */
	public static <K,V> ConcurrentNavigableMap<K,V> ConcurrentNavigableMap$subMap(final ConcurrentNavigableMap<K,V> that, K from, boolean fromIncl, K to, boolean toIncl) {
		Runtime.recordVirtualRead(that);
		// Each bound has its own inclusion flag, and the view is aliased.
		return Runtime.recordVirtualAlias(that.subMap(from, fromIncl, to, toIncl), that);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentNavigableMap.tailMap (Ljava/lang/Object;)Ljava/util/concurrent/ConcurrentNavigableMap;
	 *
	 */
	public static <K,V> ConcurrentNavigableMap<K,V> ConcurrentNavigableMap$tailMap(final ConcurrentNavigableMap<K,V> that, K key) {
		Runtime.recordVirtualRead(that);
		// Keys at or above key, as an aliased view.
		return Runtime.recordVirtualAlias(that.tailMap(key), that);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentNavigableMap.tailMap (Ljava/lang/Object;Z)Ljava/util/concurrent/ConcurrentNavigableMap;
	 *
	 */
	public static <K,V> ConcurrentNavigableMap<K,V> ConcurrentNavigableMap$tailMap(final ConcurrentNavigableMap<K,V> that, K key, boolean incl) {
		Runtime.recordVirtualRead(that);
		// incl decides whether key itself is included.
		return Runtime.recordVirtualAlias(that.tailMap(key, incl), that);
	}
	
	/**
	 * desc: java/util/concurrent/ConcurrentSkipListMap.clone ()Ljava/util/concurrent/ConcurrentSkipListMap;
	 *
	 */
	public static <K,V> ConcurrentSkipListMap<K,V> concurrentskiplistmap$clone(final ConcurrentSkipListMap<K,V> that) {
		Runtime.recordVirtualRead(that);
		// A shallow copy with its own structure; it is not aliased.
		return that.clone();
	}
	
	/**
	 * desc: java/util/concurrent/BlockingQueue.put (Ljava/lang/Object;)V
	 *
	 */
	public static <T> void blockingqueue$put(final BlockingQueue<T> that, T val) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		// The write is recorded before put may block on a full queue, so a thread interrupted
		// while waiting still leaves a write record.
		that.put(val);
	}
	
	/**
	 * desc: java/util/concurrent/BlockingQueue.offer (Ljava/lang/Object;JLjava/util/concurrent/TimeUnit;)Z
	 *
	 */
	public static <T> boolean blockingqueue$offer(final BlockingQueue<T> that, T val, long timeout, TimeUnit timeoutUnit) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		// Waits up to timeout for space and returns false if none appears; the write is recorded
		// in both cases.
		return that.offer(val, timeout, timeoutUnit);
	}
	
	/**
	 * desc: java/util/concurrent/BlockingQueue.take ()Ljava/lang/Object;
	 *
	 */
	public static <T> T blockingqueue$take(final BlockingQueue<T> that) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		// Removing the head is a change to the queue, so take is reported as a write, recorded
		// before the call blocks on an empty queue.
		return that.take();
	}
	
	/**
	 * desc: java/util/concurrent/BlockingQueue.poll (JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;
	 *
	 */
	public static <T> T blockingqueue$poll(final BlockingQueue<T> that, long timeout, TimeUnit timeoutUnit) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		// Returns null when the timeout passes with the queue still empty; the write is recorded
		// anyway.
		return that.poll(timeout, timeoutUnit);
	}
	
	/**
	 * desc: java/util/concurrent/BlockingQueue.remainingCapacity ()I
	 *
	 */
	public static <T> int blockingqueue$remainingCapacity(final BlockingQueue<T> that) {
		// A capacity query that reports nothing; unbounded queues return Integer.MAX_VALUE.
		return that.remainingCapacity();
	}
	
	/**
	 * desc: java/util/concurrent/BlockingQueue.drainTo (Ljava/util/Collection;)I
	 *
	 */
	public static <T> int blockingqueue$drainTo(final BlockingQueue<T> that, Collection<? super T> to) {
		Runtime.recordVirtualWrite(that);
		// Elements move out of that and into to, so both are reported as written; passing the
		// queue itself as to throws IllegalArgumentException after both reports.
		Runtime.recordVirtualWrite(to);
		return that.drainTo(to);
	}
	
	/**
	 * desc: java/util/concurrent/BlockingQueue.drainTo (Ljava/util/Collection;I)I
	 *
	 */
	public static <T> int blockingqueue$drainTo(final BlockingQueue<T> that, Collection<? super T> to, int num) {
		Runtime.recordVirtualWrite(that);
		// Moves at most num elements: with 5 queued and num 2, two move and the result is 2.
		Runtime.recordVirtualWrite(to);
		return that.drainTo(to, num);
	}
	
	/**
	 * desc: java/util/concurrent/BlockingDeque.putFirst (Ljava/lang/Object;)V
	 *
	 */
	public static <T> void blockingdeque$putFirst(final BlockingDeque<T> that, T val) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		// Blocks while a bounded deque is full, after the write is recorded.
		that.putFirst(val);
	}
	
	/**
	 * desc: java/util/concurrent/BlockingDeque.putLast (Ljava/lang/Object;)V
	 *
	 */
	public static <T> void blockingdeque$putLast(final BlockingDeque<T> that, T val) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		// Tail counterpart of blockingdeque$putFirst.
		that.putLast(val);
	}
	
	/**
	 * desc: java/util/concurrent/BlockingDeque.offerFirst (Ljava/lang/Object;JLjava/util/concurrent/TimeUnit;)Z
	 *
	 */
	public static <T> boolean blockingdeque$offerFirst(final BlockingDeque<T> that, T val, long timeout, TimeUnit timeoutUnit) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		// Waits up to timeout for space at the head and returns false on timeout.
		return that.offerFirst(val, timeout, timeoutUnit);
	}
	
	/**
	 * desc: java/util/concurrent/BlockingDeque.offerLast (Ljava/lang/Object;JLjava/util/concurrent/TimeUnit;)Z
	 *
	 */
	public static <T> boolean blockingdeque$offerLast(final BlockingDeque<T> that, T val, long timeout, TimeUnit timeoutUnit) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		// Waits up to timeout for space at the tail and returns false on timeout.
		return that.offerLast(val, timeout, timeoutUnit);
	}
	
	/**
	 * desc: java/util/concurrent/BlockingDeque.takeFirst ()Ljava/lang/Object;
	 *
	 */
	public static <T> T blockingdeque$takeFirst(final BlockingDeque<T> that) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		// Removes the head, blocking while the deque is empty; reported as a write.
		return that.takeFirst();
	}
	
	/**
	 * desc: java/util/concurrent/BlockingDeque.takeLast ()Ljava/lang/Object;
	 *
	 */
	public static <T> T blockingdeque$takeLast(final BlockingDeque<T> that) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		// Removes the tail, blocking while the deque is empty.
		return that.takeLast();
	}
	
	/**
	 * desc: java/util/concurrent/BlockingDeque.pollFirst (JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;
	 *
	 */
	public static <T> T blockingdeque$pollFirst(final BlockingDeque<T> that, long timeout, TimeUnit timeoutUnit) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		// Returns null when no head element appears within timeout.
		return that.pollFirst(timeout, timeoutUnit);
	}
	
	/**
	 * desc: java/util/concurrent/BlockingDeque.pollLast (JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;
	 *
	 */
	public static <T> T blockingdeque$pollLast(final BlockingDeque<T> that, long timeout, TimeUnit timeoutUnit) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		// Returns null when no tail element appears within timeout.
		return that.pollLast(timeout, timeoutUnit);
	}
	
	/**
	 * desc: java/util/concurrent/TransferQueue.getWaitingConsumerCount ()I
	 *
	 */
	public static <T> int transferqueue$getWaitingConsumerCount(final TransferQueue<T> that) {
		// A count of blocked consumers that reports nothing; the value can be stale as soon as it
		// is returned.
		return that.getWaitingConsumerCount();
	}
	
	/**
	 * desc: java/util/concurrent/TransferQueue.hasWaitingConsumer ()Z
	 *
	 */
	public static <T> boolean transferqueue$hasWaitingConsumer(final TransferQueue<T> that) {
		// Reports nothing, like transferqueue$getWaitingConsumerCount.
		return that.hasWaitingConsumer();
	}
	
	/**
	 * desc: java/util/concurrent/TransferQueue.transfer (Ljava/lang/Object;)V
	 *
	 */
	public static <T> void transferqueue$transfer(final TransferQueue<T> that, T value) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		// Blocks until a consumer receives value, with the write recorded before waiting starts.
		that.transfer(value);
	}
	
	/**
	 * desc: java/util/concurrent/TransferQueue.tryTransfer (Ljava/lang/Object;)Z
	 *
	 */
	public static <T> boolean transferqueue$tryTransfer(final TransferQueue<T> that, T value) {
		Runtime.recordVirtualWrite(that);
		// Hands value over only when a consumer is already waiting and returns false otherwise;
		// the write is recorded either way.
		return that.tryTransfer(value);
	}
	
	/**
	 * desc: java/util/concurrent/TransferQueue.tryTransfer (Ljava/lang/Object;JLjava/util/concurrent/TimeUnit;)Z
	 *
	 */
	public static <T> boolean transferqueue$tryTransfer(final TransferQueue<T> that, T value, long timeout, TimeUnit timeUnit) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		// Waits up to timeout for a consumer; on timeout value is not left in the queue and the
		// result is false.
		return that.tryTransfer(value, timeout, timeUnit);
	}
	
	/**
	 * desc: java/util/concurrent/DelayQueue.peek ()Ljava/util/concurrent/Delayed;
	 *
	 */
	public static <T extends Delayed> T delayqueue$peek(final DelayQueue<T> that) {
		Runtime.recordVirtualRead(that);
		// Returns the head even when its delay has not yet expired, or null when the queue is
		// empty.
		return that.peek();
	}
	
	/**
	 * desc: java/util/concurrent/DelayQueue.put (Ljava/util/concurrent/Delayed;)V
	 *
	 */
	public static <T extends Delayed> void delayqueue$put(final DelayQueue<T> that, T obj) {
		Runtime.recordVirtualWrite(that);
		// DelayQueue is unbounded, so put never blocks.
		that.put(obj);
	}
	
	/**
	 * desc: java/util/concurrent/DelayQueue.offer (Ljava/util/concurrent/Delayed;)Z
	 *
	 */
	public static <T extends Delayed> boolean delayqueue$offer(final DelayQueue<T> that, T obj) {
		Runtime.recordVirtualWrite(that);
		// Always accepts the element, since the queue is unbounded, and returns true.
		return that.offer(obj);
	}
	
	/**
	 * desc: java/util/concurrent/DelayQueue.take ()Ljava/util/concurrent/Delayed;
	 *
	 */
	public static <T extends Delayed> T delayqueue$take(final DelayQueue<T> that) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		// Blocks until the head's delay expires, reported as a write because the element is
		// removed.
		return that.take();
	}
	
	/**
	 * desc: java/util/concurrent/DelayQueue.add (Ljava/util/concurrent/Delayed;)Z
	 *
	 */
	public static <T extends Delayed> boolean delayqueue$add(final DelayQueue<T> that, T obj) {
		Runtime.recordVirtualWrite(that);
		// Same as offer for this unbounded queue.
		return that.add(obj);
	}
	
	/**
	 * desc: java/util/concurrent/DelayQueue.offer (Ljava/util/concurrent/Delayed;JLjava/util/concurrent/TimeUnit;)Z
	 *
	 */
	public static <T extends Delayed> boolean delayqueue$offer(final DelayQueue<T> that, T obj, long timeout, TimeUnit timeUnit) {
		Runtime.recordVirtualWrite(that);
		// DelayQueue never blocks on insertion, so timeout and timeUnit have no effect and the
		// element is added at once.
		return that.offer(obj, timeout, timeUnit);
	}
	
	/**
	 * desc: java/util/concurrent/DelayQueue.poll (JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/Delayed;
	 *
	 */
	public static <T extends Delayed> T delayqueue$poll(final DelayQueue<T> that, long timeout, TimeUnit timeUnit) throws InterruptedException {
		Runtime.recordVirtualWrite(that);
		// Waits up to timeout for an element whose delay has expired, and returns null otherwise.
		return that.poll(timeout, timeUnit);
	}
	
	/**
	 * desc: java/util/concurrent/DelayQueue.poll ()Ljava/util/concurrent/Delayed;
	 *
	 */
	public static <T extends Delayed> T delayqueue$poll(final DelayQueue<T> that) {
		Runtime.recordVirtualWrite(that);
		// Returns null immediately when the head's delay has not expired, leaving it queued; the
		// write is recorded even then.
		return that.poll();
	}
	
	/**
	 * desc: java/util/concurrent/PriorityBlockingQueue.comparator ()Ljava/util/Comparator;
	 *
	 */
	public static <T> Comparator<? super T> priorityblockingqueue$comparator(final PriorityBlockingQueue<T> that) {
		// Fixed at construction, so nothing is reported; null means natural ordering.
		return that.comparator();
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicBoolean.compareAndSet (ZZ)Z
	 *
	 */
	public static  boolean atomicboolean$compareAndSet(final AtomicBoolean that, boolean oldVal, boolean newVal) {
		// The write is recorded even when the comparison fails and the value stays unchanged: with
		// the value false, compareAndSet(true, false) returns false.
		Runtime.recordVirtualWrite(that);
		return that.compareAndSet(oldVal, newVal);
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicBoolean.get ()Z
	 *
	 */
	public static  boolean atomicboolean$get(final AtomicBoolean that) {
		// Volatile read of the current value.
		Runtime.recordVirtualRead(that);
		return that.get();
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicBoolean.getAndSet (Z)Z
	 *
	 */
	public static  boolean atomicboolean$getAndSet(final AtomicBoolean that, boolean newVal) {
		// Returns the old value: from false, getAndSet(true) returns false and leaves true.
		Runtime.recordVirtualWrite(that);
		return that.getAndSet(newVal);
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicBoolean.lazySet (Z)V
	 *
	 */
	public static  void atomicboolean$lazySet(final AtomicBoolean that, boolean newVal) {
		// Sets the value with weaker ordering than set; still recorded as a write.
		Runtime.recordVirtualWrite(that);
		that.lazySet(newVal);
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicBoolean.set (Z)V
	 *
	 */
	public static  void atomicboolean$set(final AtomicBoolean that, boolean newVal) {
		// Volatile write of newVal.
		Runtime.recordVirtualWrite(that);
		that.set(newVal);
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicBoolean.toString ()Ljava/lang/String;
	 *
	 */
	public static  String atomicboolean$toString(final AtomicBoolean that) {
		// Returns "true" or "false" and is reported as a read.
		Runtime.recordVirtualRead(that);
		return that.toString();
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicBoolean.weakCompareAndSet (ZZ)Z
	 *
	 */
	public static  boolean atomicboolean$weakCompareAndSet(final AtomicBoolean that, boolean oldVal, boolean newVal) {
		// May fail spuriously even when the value matches, so callers loop; each attempt is
		// recorded as a write.
		Runtime.recordVirtualWrite(that);
		return that.weakCompareAndSet(oldVal, newVal);
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicInteger.accumulateAndGet (ILjava/util/function/IntBinaryOperator;)I
	 *
	 */
	public static  int atomicinteger$accumulateAndGet(final AtomicInteger that, int x, java.util.function.IntBinaryOperator op) {
		// From 5, accumulateAndGet(3, Math::max) stores and returns 5; op may be reapplied under
		// contention, so it should not have side effects.
		Runtime.recordVirtualWrite(that);
		return that.accumulateAndGet(x, op);
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicInteger.addAndGet (I)I
	 *
	 */
	public static  int atomicinteger$addAndGet(final AtomicInteger that, int x) {
		// From 5, addAndGet(3) returns 8; Integer.MAX_VALUE plus 1 wraps to Integer.MIN_VALUE.
		Runtime.recordVirtualWrite(that);
		return that.addAndGet(x);
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicInteger.compareAndSet (II)Z
	 *
	 */
	public static  boolean atomicinteger$compareAndSet(final AtomicInteger that, int oldVal, int newVal) {
		// Recorded as a write whether or not the swap happens; from 1, compareAndSet(2, 3) returns
		// false.
		Runtime.recordVirtualWrite(that);
		return that.compareAndSet(oldVal, newVal);
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicInteger.decrementAndGet ()I
	 *
	 */
	public static  int atomicinteger$decrementAndGet(final AtomicInteger that) {
		// From 0 this returns -1.
		Runtime.recordVirtualWrite(that);
		return that.decrementAndGet();
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicInteger.doubleValue ()D
	 *
	 */
	public static  double atomicinteger$doubleValue(final AtomicInteger that) {
		// Reads the current value widened to double.
		Runtime.recordVirtualRead(that);
		return that.doubleValue();
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicInteger.floatValue ()F
	 *
	 */
	public static  float atomicinteger$floatValue(final AtomicInteger that) {
		// Reads the current value converted to float; values above 2^24 may lose precision.
		Runtime.recordVirtualRead(that);
		return that.floatValue();
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicInteger.get ()I
	 *
	 */
	public static  int atomicinteger$get(final AtomicInteger that) {
		// Volatile read of the current value.
		Runtime.recordVirtualRead(that);
		return that.get();
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicInteger.getAndAccumulate (ILjava/util/function/IntBinaryOperator;)I
	 *
	 */
	public static  int atomicinteger$getAndAccumulate(final AtomicInteger that, int x, java.util.function.IntBinaryOperator op) {
		// Returns the value before accumulation: from 5, getAndAccumulate(3, Integer::sum) returns
		// 5 and stores 8.
		Runtime.recordVirtualWrite(that);
		return that.getAndAccumulate(x, op);
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicInteger.getAndAdd (I)I
	 *
	 */
	public static  int atomicinteger$getAndAdd(final AtomicInteger that, int x) {
		// From 5, getAndAdd(3) returns 5 and stores 8.
		Runtime.recordVirtualWrite(that);
		return that.getAndAdd(x);
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicInteger.getAndDecrement ()I
	 *
	 */
	public static  int atomicinteger$getAndDecrement(final AtomicInteger that) {
		// From 1, this returns 1 and stores 0.
		Runtime.recordVirtualWrite(that);
		return that.getAndDecrement();
	}
	
	/**
	 * desc: java/util/concurrent/atomic/AtomicInteger.getAndIncrement ()I
	 *
	 */
	public static  int atomicinteger$getAndIncrement(final AtomicInteger that) {
		// From 1, this returns 1 and stores 2.
		Runtime.recordVirtualWrite(that);
		return that.getAndIncrement();
	}
	

  /*
   * Static wrapper methods for atomic types that record a read or write on the wrapped object
   * before delegating to it.
   */

  //java.util.concurrent.atomic

  public static int atomicinteger$getAndSet(java.util.concurrent.atomic.AtomicInteger that, int x) {
      // Returns the previous value and stores x.
      Runtime.recordVirtualWrite(that);
      return that.getAndSet(x);
  }

  public static int atomicinteger$getAndUpdate(java.util.concurrent.atomic.AtomicInteger that, java.util.function.IntUnaryOperator updateFunction) {
      // Returns the value before the update; updateFunction may run more than once under
      // contention.
      Runtime.recordVirtualWrite(that);
      return that.getAndUpdate(updateFunction);
  }

  public static int atomicinteger$incrementAndGet(java.util.concurrent.atomic.AtomicInteger that) {
      // From 41, this returns 42.
      Runtime.recordVirtualWrite(that);
      return that.incrementAndGet();
  }

  public static int atomicinteger$intValue(java.util.concurrent.atomic.AtomicInteger that) {
      // Same value as get, reported as a read.
      Runtime.recordVirtualRead(that);
      return that.intValue();
  }

  public static void atomicinteger$lazySet(java.util.concurrent.atomic.AtomicInteger that,int x) {
      // Weaker-ordered store, still recorded as a write.
      Runtime.recordVirtualWrite(that);
      that.lazySet(x);
  }

  public static long atomicinteger$longValue(java.util.concurrent.atomic.AtomicInteger that) {
      // The value widened to long.
      Runtime.recordVirtualRead(that);
      return that.longValue();
  }

  public static void atomicinteger$set(java.util.concurrent.atomic.AtomicInteger that,int x) {
      // Volatile store of x.
      Runtime.recordVirtualWrite(that);
      that.set(x);
  }

  public static String atomicinteger$toString(java.util.concurrent.atomic.AtomicInteger that) {
      // Decimal text of the current value.
      Runtime.recordVirtualRead(that);
      return that.toString();
  }

  public static int atomicinteger$updateAndGet(java.util.concurrent.atomic.AtomicInteger that, java.util.function.IntUnaryOperator updateFunction) {
      // Returns the value after the update: from 3, i -> i * 2 gives 6.
      Runtime.recordVirtualWrite(that);
      return that.updateAndGet(updateFunction);
  }

  public static boolean atomicinteger$weakCompareAndSet(java.util.concurrent.atomic.AtomicInteger that, int oldVal, int newVal) {
      // May fail spuriously; each attempt is recorded as a write.
      Runtime.recordVirtualWrite(that);
      return that.weakCompareAndSet(oldVal, newVal);
  }

  public static short atomicinteger$shortValue(java.util.concurrent.atomic.AtomicInteger that) {
      // Narrowing keeps the low 16 bits: 70000 becomes 4464.
      Runtime.recordVirtualRead(that);
      return that.shortValue();
  }

  public static byte atomicinteger$byteValue(java.util.concurrent.atomic.AtomicInteger that) {
      // Narrowing keeps the low 8 bits: 300 becomes 44.
      Runtime.recordVirtualRead(that);
      return that.byteValue();
  }

  public static long atomiclong$accumulateAndGet(java.util.concurrent.atomic.AtomicLong that, long x, java.util.function.LongBinaryOperator op) {
      // Returns the accumulated value; op should be side-effect free because it may be reapplied.
      Runtime.recordVirtualWrite(that);
      return that.accumulateAndGet(x, op);
  }

  public static long atomiclong$addAndGet(java.util.concurrent.atomic.AtomicLong that, long x) {
      // Long.MAX_VALUE plus 1 wraps to Long.MIN_VALUE.
      Runtime.recordVirtualWrite(that);
      return that.addAndGet(x);
  }

  public static boolean atomiclong$compareAndSet(java.util.concurrent.atomic.AtomicLong that, long oldVal, long newVal) {
      // Recorded as a write even when the expected value does not match.
      Runtime.recordVirtualWrite(that);
      return that.compareAndSet(oldVal, newVal);
  }

  public static long atomiclong$decrementAndGet(java.util.concurrent.atomic.AtomicLong that) {
      // From 0, this returns -1.
      Runtime.recordVirtualWrite(that);
      return that.decrementAndGet();
  }

  public static double atomiclong$doubleValue(java.util.concurrent.atomic.AtomicLong that) {
      // The value converted to double; magnitudes above 2^53 may lose precision.
      Runtime.recordVirtualRead(that);
      return that.doubleValue();
  }

  public static float atomiclong$floatValue(java.util.concurrent.atomic.AtomicLong that) {
      // The value converted to float.
      Runtime.recordVirtualRead(that);
      return that.floatValue();
  }

  public static long atomiclong$get(java.util.concurrent.atomic.AtomicLong that) {
      // Volatile read of the current value.
      Runtime.recordVirtualRead(that);
      return that.get();
  }

  public static long atomiclong$getAndAccumulate(java.util.concurrent.atomic.AtomicLong that, long x, java.util.function.LongBinaryOperator op) {
      // Returns the value before accumulation.
      Runtime.recordVirtualWrite(that);
      return that.getAndAccumulate(x, op);
  }

  public static long atomiclong$getAndAdd(java.util.concurrent.atomic.AtomicLong that, long x) {
      // From 10, getAndAdd(5) returns 10 and stores 15.
      Runtime.recordVirtualWrite(that);
      return that.getAndAdd(x);
  }

  public static long atomiclong$getAndDecrement(java.util.concurrent.atomic.AtomicLong that) {
      // Returns the old value, then decrements.
      Runtime.recordVirtualWrite(that);
      return that.getAndDecrement();
  }

  public static long atomiclong$getAndIncrement(java.util.concurrent.atomic.AtomicLong that) {
      // Returns the old value, then increments.
      Runtime.recordVirtualWrite(that);
      return that.getAndIncrement();
  }

  public static long atomiclong$getAndSet(java.util.concurrent.atomic.AtomicLong that, long x) {
      // Returns the old value and stores x.
      Runtime.recordVirtualWrite(that);
      return that.getAndSet(x);
  }

  public static long atomiclong$getAndUpdate(java.util.concurrent.atomic.AtomicLong that, java.util.function.LongUnaryOperator updateFunction) {
      // Returns the value before the update.
      Runtime.recordVirtualWrite(that);
      return that.getAndUpdate(updateFunction);
  }

  public static long atomiclong$incrementAndGet(java.util.concurrent.atomic.AtomicLong that) {
      // From 0, this returns 1.
      Runtime.recordVirtualWrite(that);
      return that.incrementAndGet();
  }

  public static int atomiclong$intValue(java.util.concurrent.atomic.AtomicLong that) {
      // Narrowing keeps the low 32 bits: 2^32 + 5 becomes 5.
      Runtime.recordVirtualRead(that);
      return that.intValue();
  }

  public static void atomiclong$lazySet(java.util.concurrent.atomic.AtomicLong that,long x) {
      // Weaker-ordered store, recorded as a write.
      Runtime.recordVirtualWrite(that);
      that.lazySet(x);
  }

  public static long atomiclong$longValue(java.util.concurrent.atomic.AtomicLong that) {
      // Same as get, reported as a read.
      Runtime.recordVirtualRead(that);
      return that.longValue();
  }

  public static void atomiclong$set(java.util.concurrent.atomic.AtomicLong that,long x) {
      // Volatile store of x.
      Runtime.recordVirtualWrite(that);
      that.set(x);
  }

  public static String atomiclong$toString(java.util.concurrent.atomic.AtomicLong that) {
      // Decimal text of the current value.
      Runtime.recordVirtualRead(that);
      return that.toString();
  }

  public static long atomiclong$updateAndGet(java.util.concurrent.atomic.AtomicLong that, java.util.function.LongUnaryOperator updateFunction) {
      // Returns the value after the update.
      Runtime.recordVirtualWrite(that);
      return that.updateAndGet(updateFunction);
  }

  public static boolean atomiclong$weakCompareAndSet(java.util.concurrent.atomic.AtomicLong that, long oldVal, long newVal) {
      // May fail spuriously; recorded as a write on every attempt.
      Runtime.recordVirtualWrite(that);
      return that.weakCompareAndSet(oldVal, newVal);
  }

  public static short atomiclong$shortValue(java.util.concurrent.atomic.AtomicLong that) {
      // Keeps the low 16 bits of the value.
      Runtime.recordVirtualRead(that);
      return that.shortValue();
  }

  public static byte atomiclong$byteValue(java.util.concurrent.atomic.AtomicLong that) {
      // Keeps the low 8 bits of the value.
      Runtime.recordVirtualRead(that);
      return that.byteValue();
  }

  public static int atomicintegerarray$accumulateAndGet(java.util.concurrent.atomic.AtomicIntegerArray that, int idx, int x, java.util.function.IntBinaryOperator op) {
      // The whole array object is reported, not slot idx, so updates to idx 0 and idx 1 produce
      // writes on the same object.
      Runtime.recordVirtualWrite(that);
      return that.accumulateAndGet(idx, x, op);
  }

  public static int atomicintegerarray$addAndGet(java.util.concurrent.atomic.AtomicIntegerArray that, int idx, int x) {
      // Adds x to slot idx and returns the new value; an idx out of range throws after the write
      // is recorded.
      Runtime.recordVirtualWrite(that);
      return that.addAndGet(idx, x);
  }

  public static boolean atomicintegerarray$compareAndSet(java.util.concurrent.atomic.AtomicIntegerArray that, int idx, int oldVal, int newVal) {
      // Recorded as a write even when slot idx does not hold oldVal.
      Runtime.recordVirtualWrite(that);
      return that.compareAndSet(idx, oldVal, newVal);
  }

  public static int atomicintegerarray$decrementAndGet(java.util.concurrent.atomic.AtomicIntegerArray that, int idx) {
      // Decrements slot idx and returns the new value.
      Runtime.recordVirtualWrite(that);
      return that.decrementAndGet(idx);
  }

  public static int atomicintegerarray$get(java.util.concurrent.atomic.AtomicIntegerArray that, int idx) {
      // Reads slot idx, reported as a read of the whole array.
      Runtime.recordVirtualRead(that);
      return that.get(idx);
  }

  public static int atomicintegerarray$getAndAccumulate(java.util.concurrent.atomic.AtomicIntegerArray that, int idx, int x, java.util.function.IntBinaryOperator op) {
      // Returns slot idx's value before accumulation.
      Runtime.recordVirtualWrite(that);
      return that.getAndAccumulate(idx, x, op);
  }

  public static int atomicintegerarray$getAndAdd(java.util.concurrent.atomic.AtomicIntegerArray that, int idx, int x) {
      // Returns slot idx's old value, then stores old + x.
      Runtime.recordVirtualWrite(that);
      return that.getAndAdd(idx, x);
  }

  public static int atomicintegerarray$getAndDecrement(java.util.concurrent.atomic.AtomicIntegerArray that, int idx) {
      // Returns the old slot value, then decrements it.
      Runtime.recordVirtualWrite(that);
      return that.getAndDecrement(idx);
  }

  public static int atomicintegerarray$getAndIncrement(java.util.concurrent.atomic.AtomicIntegerArray that, int idx) {
      // Returns the old slot value, then increments it.
      Runtime.recordVirtualWrite(that);
      return that.getAndIncrement(idx);
  }

  public static int atomicintegerarray$getAndSet(java.util.concurrent.atomic.AtomicIntegerArray that, int idx, int x) {
      // Returns the old slot value and stores x.
      Runtime.recordVirtualWrite(that);
      return that.getAndSet(idx, x);
  }

  public static int atomicintegerarray$getAndUpdate(java.util.concurrent.atomic.AtomicIntegerArray that, int idx, java.util.function.IntUnaryOperator updateFunction) {
      // Returns the slot value before the update.
      Runtime.recordVirtualWrite(that);
      return that.getAndUpdate(idx, updateFunction);
  }

  public static int atomicintegerarray$incrementAndGet(java.util.concurrent.atomic.AtomicIntegerArray that, int idx) {
      // Increments slot idx and returns the new value.
      Runtime.recordVirtualWrite(that);
      return that.incrementAndGet(idx);
  }

  public static int atomicintegerarray$length(java.util.concurrent.atomic.AtomicIntegerArray that) {
      // The length is fixed at construction, so no read is reported.
      return that.length();
  }

  public static void atomicintegerarray$lazySet(java.util.concurrent.atomic.AtomicIntegerArray that,int idx, int x) {
      Runtime.recordVirtualWrite(that);
      // Weaker-ordered store into slot idx.
      that.lazySet(idx, x);
  }

  public static void atomicintegerarray$set(java.util.concurrent.atomic.AtomicIntegerArray that,int idx, int x) {
      Runtime.recordVirtualWrite(that);
      // Volatile store into slot idx.
      that.set(idx, x);
  }

  public static String atomicintegerarray$toString(java.util.concurrent.atomic.AtomicIntegerArray that) {
      Runtime.recordVirtualRead(that);
      // Formats every slot, for example "[1, 2, 3]".
      return that.toString();
  }

  public static int atomicintegerarray$updateAndGet(java.util.concurrent.atomic.AtomicIntegerArray that, int idx, java.util.function.IntUnaryOperator updateFunction) {
      Runtime.recordVirtualWrite(that);
      // Returns the slot value after the update.
      return that.updateAndGet(idx, updateFunction);
  }

  public static boolean atomicintegerarray$weakCompareAndSet(java.util.concurrent.atomic.AtomicIntegerArray that, int idx, int oldVal, int newVal) {
      Runtime.recordVirtualWrite(that);
      // May fail spuriously for slot idx; recorded as a write on each attempt.
      return that.weakCompareAndSet(idx, oldVal, newVal);
  }

  public static long atomiclongarray$accumulateAndGet(java.util.concurrent.atomic.AtomicLongArray that, int idx, long x, java.util.function.LongBinaryOperator op) {
      // As with the int array, the whole AtomicLongArray is reported rather than slot idx.
      Runtime.recordVirtualWrite(that);
      return that.accumulateAndGet(idx, x, op);
  }

  public static long atomiclongarray$addAndGet(java.util.concurrent.atomic.AtomicLongArray that, int idx, long x) {
      // Adds x to slot idx and returns the new value.
      Runtime.recordVirtualWrite(that);
      return that.addAndGet(idx, x);
  }

  public static boolean atomiclongarray$compareAndSet(java.util.concurrent.atomic.AtomicLongArray that, int idx, long oldVal, long newVal) {
      // Recorded as a write whether or not the swap occurs.
      Runtime.recordVirtualWrite(that);
      return that.compareAndSet(idx, oldVal, newVal);
  }

  public static long atomiclongarray$decrementAndGet(java.util.concurrent.atomic.AtomicLongArray that, int idx) {
      // Decrements slot idx and returns the new value.
      Runtime.recordVirtualWrite(that);
      return that.decrementAndGet(idx);
  }

  public static long atomiclongarray$get(java.util.concurrent.atomic.AtomicLongArray that, int idx) {
      // Reads slot idx, reported against the whole array.
      Runtime.recordVirtualRead(that);
      return that.get(idx);
  }

  public static long atomiclongarray$getAndAccumulate(java.util.concurrent.atomic.AtomicLongArray that, int idx, long x, java.util.function.LongBinaryOperator op) {
      // Returns the slot value before accumulation.
      Runtime.recordVirtualWrite(that);
      return that.getAndAccumulate(idx, x, op);
  }

  public static long atomiclongarray$getAndAdd(java.util.concurrent.atomic.AtomicLongArray that, int idx, long x) {
      // Returns the old slot value, then adds x.
      Runtime.recordVirtualWrite(that);
      return that.getAndAdd(idx, x);
  }

  public static long atomiclongarray$getAndDecrement(java.util.concurrent.atomic.AtomicLongArray that, int idx) {
      // Returns the old slot value, then decrements it.
      Runtime.recordVirtualWrite(that);
      return that.getAndDecrement(idx);
  }

  public static long atomiclongarray$getAndIncrement(java.util.concurrent.atomic.AtomicLongArray that, int idx) {
      // Returns the old slot value, then increments it.
      Runtime.recordVirtualWrite(that);
      return that.getAndIncrement(idx);
  }

  public static long atomiclongarray$getAndSet(java.util.concurrent.atomic.AtomicLongArray that, int idx, long x) {
      // Returns the old slot value and stores x.
      Runtime.recordVirtualWrite(that);
      return that.getAndSet(idx, x);
  }

  public static long atomiclongarray$getAndUpdate(java.util.concurrent.atomic.AtomicLongArray that, int idx, java.util.function.LongUnaryOperator updateFunction) {
      // Returns the slot value before the update.
      Runtime.recordVirtualWrite(that);
      return that.getAndUpdate(idx, updateFunction);
  }

  public static long atomiclongarray$incrementAndGet(java.util.concurrent.atomic.AtomicLongArray that, int idx) {
      // Increments slot idx and returns the new value.
      Runtime.recordVirtualWrite(that);
      return that.incrementAndGet(idx);
  }

  public static void atomiclongarray$lazySet(java.util.concurrent.atomic.AtomicLongArray that,int idx, long x) {
      // Weaker-ordered store into slot idx.
      Runtime.recordVirtualWrite(that);
      that.lazySet(idx, x);
  }

  public static int atomiclongarray$length(java.util.concurrent.atomic.AtomicLongArray that) {
      // The length is fixed, so nothing is reported.
      return that.length();
  }

  public static void atomiclongarray$set(java.util.concurrent.atomic.AtomicLongArray that,int idx, long x) {
      // Volatile store into slot idx.
      Runtime.recordVirtualWrite(that);
      that.set(idx, x);
  }

  public static String atomiclongarray$toString(java.util.concurrent.atomic.AtomicLongArray that) {
      // Formats every slot of the array.
      Runtime.recordVirtualRead(that);
      return that.toString();
  }

  public static long atomiclongarray$updateAndGet(java.util.concurrent.atomic.AtomicLongArray that, int idx, java.util.function.LongUnaryOperator updateFunction) {
      // Returns the slot value after the update.
      Runtime.recordVirtualWrite(that);
      return that.updateAndGet(idx, updateFunction);
  }

  public static boolean atomiclongarray$weakCompareAndSet(java.util.concurrent.atomic.AtomicLongArray that, int idx, long oldVal, long newVal) {
      // May fail spuriously; recorded as a write on each attempt.
      Runtime.recordVirtualWrite(that);
      return that.weakCompareAndSet(idx, oldVal, newVal);
  }

  /**
   * Field-updater wrappers record against the updater, not against the target object passed as
   * obj. Two different targets updated through one updater therefore appear as writes to the same
   * object.
   */
  public static <T> int atomicintegerfieldupdater$accumulateAndGet(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T obj, int x, java.util.function.IntBinaryOperator op) {
      // obj must be an instance of the updater's declaring class, or ClassCastException is thrown
      // after the write is recorded; op may be reapplied under contention.
      Runtime.recordVirtualWrite(that);
      return that.accumulateAndGet(obj, x, op);
  }

  public static <T> int atomicintegerfieldupdater$addAndGet(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T obj, int x) {
      // Adds x to obj's field and returns the new value.
      Runtime.recordVirtualWrite(that);
      return that.addAndGet(obj, x);
  }

  public static <T> boolean atomicintegerfieldupdater$compareAndSet(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T obj, int oldVal, int newVal) {
      // Recorded as a write even when obj's field does not hold oldVal.
      Runtime.recordVirtualWrite(that);
      return that.compareAndSet(obj, oldVal, newVal);
  }

  public static <T> int atomicintegerfieldupdater$decrementAndGet(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T obj) {
      // Decrements obj's field and returns the new value.
      Runtime.recordVirtualWrite(that);
      return that.decrementAndGet(obj);
  }

  public static <T> int atomicintegerfieldupdater$get(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T obj) {
      // The read is recorded on the updater even though the value lives in obj's field.
      Runtime.recordVirtualRead(that);
      return that.get(obj);
  }

  public static <T> int atomicintegerfieldupdater$getAndAccumulate(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T obj, int x, java.util.function.IntBinaryOperator op) {
      // Returns the field value before accumulation.
      Runtime.recordVirtualWrite(that);
      return that.getAndAccumulate(obj, x, op);
  }

  public static <T> int atomicintegerfieldupdater$getAndAdd(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T obj, int x) {
      // Returns the old field value, then stores old + x.
      Runtime.recordVirtualWrite(that);
      return that.getAndAdd(obj, x);
  }

  public static <T> int atomicintegerfieldupdater$getAndDecrement(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T obj) {
      // Returns the old field value, then decrements it.
      Runtime.recordVirtualWrite(that);
      return that.getAndDecrement(obj);
  }

  public static <T> int atomicintegerfieldupdater$getAndIncrement(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T obj) {
      // Returns the old field value, then increments it.
      Runtime.recordVirtualWrite(that);
      return that.getAndIncrement(obj);
  }

  public static <T> int atomicintegerfieldupdater$getAndSet(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T obj, int x) {
      // Returns the old field value and stores x.
      Runtime.recordVirtualWrite(that);
      return that.getAndSet(obj, x);
  }

  public static <T> int atomicintegerfieldupdater$getAndUpdate(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T obj, java.util.function.IntUnaryOperator updateFunction) {
      // Returns the field value before the update.
      Runtime.recordVirtualWrite(that);
      return that.getAndUpdate(obj, updateFunction);
  }

  public static <T> int atomicintegerfieldupdater$incrementAndGet(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T obj) {
      // Increments obj's field and returns the new value.
      Runtime.recordVirtualWrite(that);
      return that.incrementAndGet(obj);
  }

  public static <T> void atomicintegerfieldupdater$lazySet(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that,T obj, int x) {
      // Weaker-ordered store into obj's field.
      Runtime.recordVirtualWrite(that);
      that.lazySet(obj, x);
  }

  public static <T> void atomicintegerfieldupdater$set(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that,T obj, int x) {
      // Volatile store of x into obj's field.
      Runtime.recordVirtualWrite(that);
      that.set(obj, x);
  }

  public static <T> void set(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T obj, int x) {
      // This method has the same body as atomicintegerfieldupdater$set, but its name carries no
      // type prefix.
      Runtime.recordVirtualWrite(that);
      that.set(obj, x);
  }

  public static <T> int atomicintegerfieldupdater$updateAndGet(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T obj, java.util.function.IntUnaryOperator updateFunction) {
      // Returns the field value after the update.
      Runtime.recordVirtualWrite(that);
      return that.updateAndGet(obj, updateFunction);
  }

  public static <T> boolean atomicintegerfieldupdater$weakCompareAndSet(java.util.concurrent.atomic.AtomicIntegerFieldUpdater<T> that, T obj, int oldVal, int newVal) {
      // May fail spuriously; recorded as a write on each attempt.
      Runtime.recordVirtualWrite(that);
      return that.weakCompareAndSet(obj, oldVal, newVal);
  }

  public static <T> long atomiclongfieldupdater$accumulateAndGet(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T obj, long x, java.util.function.LongBinaryOperator op) {
      // Like the int updater, the write is reported against the updater rather than obj.
      Runtime.recordVirtualWrite(that);
      return that.accumulateAndGet(obj, x, op);
  }

  public static <T> long atomiclongfieldupdater$addAndGet(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T obj, long x) {
      // Adds x to obj's long field and returns the new value.
      Runtime.recordVirtualWrite(that);
      return that.addAndGet(obj, x);
  }

  public static <T> boolean atomiclongfieldupdater$compareAndSet(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T obj, long oldVal, long newVal) {
      // Recorded as a write even when the swap fails.
      Runtime.recordVirtualWrite(that);
      return that.compareAndSet(obj, oldVal, newVal);
  }

  public static <T> long atomiclongfieldupdater$decrementAndGet(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T obj) {
      // Decrements obj's field and returns the new value.
      Runtime.recordVirtualWrite(that);
      return that.decrementAndGet(obj);
  }

  public static <T> long atomiclongfieldupdater$get(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T obj) {
      // Reported as a read of the updater, not of obj.
      Runtime.recordVirtualRead(that);
      return that.get(obj);
  }

  public static <T> long atomiclongfieldupdater$getAndAccumulate(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T obj, long x, java.util.function.LongBinaryOperator op) {
      // Returns the field value before accumulation.
      Runtime.recordVirtualWrite(that);
      return that.getAndAccumulate(obj, x, op);
  }

  public static <T> long atomiclongfieldupdater$getAndAdd(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T obj, long x) {
      // Returns the old field value, then adds x.
      Runtime.recordVirtualWrite(that);
      return that.getAndAdd(obj, x);
  }

  public static <T> long atomiclongfieldupdater$getAndDecrement(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T obj) {
      // Returns the old field value, then decrements it.
      Runtime.recordVirtualWrite(that);
      return that.getAndDecrement(obj);
  }

  public static <T> long atomiclongfieldupdater$getAndIncrement(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T obj) {
      // Returns the old field value, then increments it.
      Runtime.recordVirtualWrite(that);
      return that.getAndIncrement(obj);
  }

  public static <T> long atomiclongfieldupdater$getAndSet(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T obj, long x) {
      // Returns the old field value and stores x.
      Runtime.recordVirtualWrite(that);
      return that.getAndSet(obj, x);
  }

  public static <T> long atomiclongfieldupdater$getAndUpdate(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T obj, java.util.function.LongUnaryOperator updateFunction) {
      // Returns the field value before the update.
      Runtime.recordVirtualWrite(that);
      return that.getAndUpdate(obj, updateFunction);
  }

  public static <T> long atomiclongfieldupdater$incrementAndGet(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T obj) {
      // Increments obj's field and returns the new value.
      Runtime.recordVirtualWrite(that);
      return that.incrementAndGet(obj);
  }

  public static <T> void atomiclongfieldupdater$lazySet(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that,T obj, long x) {
      // Weaker-ordered store into obj's field.
      Runtime.recordVirtualWrite(that);
      that.lazySet(obj, x);
  }

  public static <T> void atomiclongfieldupdater$set(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that,T obj, long x) {
      // Volatile store into obj's field.
      Runtime.recordVirtualWrite(that);
      that.set(obj, x);
  }

  public static <T> long atomiclongfieldupdater$updateAndGet(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T obj, java.util.function.LongUnaryOperator updateFunction) {
      // Returns the field value after the update.
      Runtime.recordVirtualWrite(that);
      return that.updateAndGet(obj, updateFunction);
  }

  public static <T> boolean atomiclongfieldupdater$weakCompareAndSet(java.util.concurrent.atomic.AtomicLongFieldUpdater<T> that, T obj, long oldVal, long newVal) {
      // May fail spuriously; recorded as a write on each attempt.
      Runtime.recordVirtualWrite(that);
      return that.weakCompareAndSet(obj, oldVal, newVal);
  }

  public static <T> T atomicreference$accumulateAndGet(java.util.concurrent.atomic.AtomicReference<T> that, T val, java.util.function.BinaryOperator<T> f) {
      // Combines the current reference with val through f and stores the result; f may be
      // reapplied under contention.
      Runtime.recordVirtualWrite(that);
      return that.accumulateAndGet(val, f);
  }

  public static <T> boolean atomicreference$compareAndSet(java.util.concurrent.atomic.AtomicReference<T> that, T val, T newVal) {
      // The comparison is by reference, not equals, so two equal but distinct String objects do
      // not match; the write is recorded either way.
      Runtime.recordVirtualWrite(that);
      return that.compareAndSet(val, newVal);
  }
}
