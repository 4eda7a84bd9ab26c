package com.zalviren.cover.agent.readwrite;

import java.util.Iterator;
import java.util.function.Consumer;

/**
 * Static wrappers for library methods. Most of them report the reads and writes they perform
 * on their arguments to {@link Runtime} before delegating to the wrapped method.
 */
public final class RuntimeWrappers {
    /**
     * Holder for static wrappers only; the private constructor keeps the class from being
     * instantiated.
     */
    private RuntimeWrappers() {}

    /**
     * The write is recorded before append runs, so it stays recorded even when append throws
     * IOException.
     */
    public static java.lang.Appendable appendable$append(java.lang.Appendable a, char c) throws java.io.IOException {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(a);
        return a.append(c);
    }

    /**
     * csq is not recorded as read here, unlike stringbuffer$append with a CharSequence. A null csq
     * appends the four characters "null".
     */
    public static java.lang.Appendable appendable$append(java.lang.Appendable a, java.lang.CharSequence csq) throws java.io.IOException {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(a);
        return a.append(csq);
    }

    /**
     * end is exclusive: "hello" with start 1 and end 3 appends "el".
     */
    public static java.lang.Appendable appendable$append(java.lang.Appendable a, java.lang.CharSequence csq, int start, int end) throws java.io.IOException {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(a);
        return a.append(csq, start, end);
    }

    /**
     * The caller receives whatever recordVirtualAlias returns for the new iterator, with the
     * iterable passed as the object it aliases. The read on the iterable itself is recorded first,
     * before the iterator is created.
     */
    public static <T> java.util.Iterator<T> iterable$iterator(java.lang.Iterable<T> iterable) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(iterable);
        return com.zalviren.cover.agent.readwrite.Runtime.recordVirtualAlias(iterable.iterator(), iterable);
    }

    /**
     * Only the read of the iterable is recorded; anything the consumer does to the elements is not
     * recorded by this wrapper.
     */
    public static <T> void iterable$forEach(java.lang.Iterable<T> iterable, java.util.function.Consumer<? super T> consumer) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(iterable);
        iterable.forEach(consumer);
    }

    /**
     * Unlike iterable$iterator, no alias is recorded for the spliterator here, so this single read
     * on the iterable is the only record this wrapper makes.
     */
    public static <T> java.util.Spliterator<T> iterable$spliterator(java.lang.Iterable<T> iterable) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(iterable);
        return iterable.spliterator();
    }

    public static int readable$read(java.lang.Readable that, java.nio.CharBuffer target) throws java.io.IOException {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(target);
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(that);
        return that.read(target);
    }

    /**
     * csq is recorded as read because its characters are copied into buf. A null csq appends
     * "null".
     */
    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, java.lang.CharSequence csq) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(csq);
        return buf.append(csq);
    }

    /**
     * The range is end-exclusive: "hello" with from 1 and to 3 appends "el". The whole csq is
     * recorded as read, not just the range.
     */
    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, java.lang.CharSequence csq, int from, int to) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(csq);
        return buf.append(csq, from, to);
    }

    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, char x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, boolean x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, int x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, char[] x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, char[] x, int start, int end) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x, start, end);
    }

    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, float x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, long x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, double x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, java.lang.Object x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, java.lang.String x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    /**
     * Both objects are recorded: the source buffer as read and the target as written. A null x
     * appends "null".
     */
    public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer buf, java.lang.StringBuffer x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(x);
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    /**
     * A supplementary code point adds two chars, so appendCodePoint(0x1F600) grows the length by
     * 2.
     */
    public static java.lang.StringBuffer stringbuffer$appendCodePoint(java.lang.StringBuffer buf, int x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.appendCodePoint(x);
    }

    /**
     * capacity, ensureCapacity and trimToSize record nothing. They concern the backing storage,
     * not the characters, so they count as neither a read nor a write of content.
     */
    public static int stringbuffer$capacity(final java.lang.StringBuffer buf) {
        return buf.capacity();
    }

    /**
     * Recording happens before the delegated call, so an access that throws is still recorded as a
     * read. For example, charAt(5) on a buffer of length 3 raises StringIndexOutOfBoundsException
     * after the read is recorded.
     */
    public static char stringbuffer$charAt(java.lang.StringBuffer buf, int idx) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.charAt(idx);
    }

    public static int stringbuffer$codePointBefore(java.lang.StringBuffer buf, int idx) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.codePointBefore(idx);
    }

    public static int stringbuffer$codePointAt(java.lang.StringBuffer buf, int idx) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.codePointAt(idx);
    }

    public static int stringbuffer$codePointCount(java.lang.StringBuffer buf, int start, int end) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.codePointCount(start, end);
    }

    /**
     * An end past the length is clamped, so "abcdef" with delete(2, 10) leaves "ab". A start past
     * the length or after end throws, after the write is already recorded.
     */
    public static java.lang.StringBuffer stringbuffer$delete(java.lang.StringBuffer buf, int start, int end) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.delete(start, end);
    }

    public static java.lang.StringBuffer stringbuffer$deleteCharAt(java.lang.StringBuffer buf, int idx) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.deleteCharAt(idx);
    }

    public static void stringbuffer$ensureCapacity(final java.lang.StringBuffer buf, final int size) {
        buf.ensureCapacity(size);
    }

    /**
     * Reads from buf and writes into the caller's dst array. dst is recorded as written even if
     * the bounds check in getChars then throws.
     */
    public static void stringbuffer$getChars(java.lang.StringBuffer buf, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(dst);
        buf.getChars(srcBegin, srcEnd, dst, dstBegin);
    }

    public static int stringbuffer$indexOf(java.lang.StringBuffer buf, java.lang.String str) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.indexOf(str);
    }

    public static int stringbuffer$indexOf(java.lang.StringBuffer buf, java.lang.String str, int from) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.indexOf(str, from);
    }

    /**
     * pos may range from 0 to length inclusive, and pos equal to length behaves like an append.
     * Any other pos throws after the write is recorded.
     */
    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, boolean x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, char x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, char[] x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, char[] x, int start, int end) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x, start, end);
    }

    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, java.lang.CharSequence x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, java.lang.CharSequence x, int start, int end) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x, start, end);
    }

    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, double x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, float x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, int x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, long x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, java.lang.Object x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuffer stringbuffer$insert(java.lang.StringBuffer buf, int pos, java.lang.String x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static int stringbuffer$lastIndexOf(java.lang.StringBuffer buf, java.lang.String str) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.lastIndexOf(str);
    }

    public static int stringbuffer$lastIndexOf(java.lang.StringBuffer buf, java.lang.String str, int from) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.lastIndexOf(str, from);
    }

    public static int stringbuffer$length(java.lang.StringBuffer buf) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.length();
    }

    public static int stringbuffer$offsetByCodePoints(java.lang.StringBuffer buf, int idx, int off) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.offsetByCodePoints(idx, off);
    }

    public static java.lang.StringBuffer stringbuffer$replace(java.lang.StringBuffer buf, int start, int end, java.lang.String x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.replace(start, end, x);
    }

    /**
     * Counted as a write even when the content is a palindrome and nothing visibly changes.
     * Surrogate pairs keep their order when reversed.
     */
    public static java.lang.StringBuffer stringbuffer$reverse(java.lang.StringBuffer buf) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.reverse();
    }

    public static void stringbuffer$setCharAt(java.lang.StringBuffer buf, int pos, char x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        buf.setCharAt(pos, x);
    }

    public static void stringbuffer$setLength(java.lang.StringBuffer buf, int len) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        buf.setLength(len);
    }

    public static java.lang.CharSequence stringbuffer$subSequence(java.lang.StringBuffer buf, int start, int end) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.subSequence(start, end);
    }

    public static java.lang.String stringbuffer$substring(java.lang.StringBuffer buf, int start) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.substring(start);
    }

    public static java.lang.String stringbuffer$substring(java.lang.StringBuffer buf, int start, int end) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.substring(start, end);
    }

    /**
     * toString, substring and subSequence return String values, so only this one read is recorded.
     * Later use of the result is not linked back to buf.
     */
    public static java.lang.String stringbuffer$toString(java.lang.StringBuffer buf) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.toString();
    }

    public static void stringbuffer$trimToSize(final java.lang.StringBuffer buf) {
        buf.trimToSize();
    }

    /**
     * The read is recorded once, when the stream is created and before any element is consumed.
     */
    public static java.util.stream.IntStream stringbuffer$chars(final java.lang.StringBuffer buf) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.chars();
    }

    public static java.util.stream.IntStream stringbuffer$codePoints(final java.lang.StringBuffer buf) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.codePoints();
    }

    /**
     * This and the next three overloads take a StringBuilder. They share the stringbuffer$ name
     * with the StringBuffer versions and are chosen by parameter type.
     */
    public static java.lang.StringBuilder stringbuffer$append(java.lang.StringBuilder buf, java.lang.CharSequence csq) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(csq);
        return buf.append(csq);
    }

    public static java.lang.StringBuilder stringbuffer$append(java.lang.StringBuilder buf, java.lang.CharSequence csq, int from, int to) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(csq);
        return buf.append(csq, from, to);
    }

    public static java.lang.StringBuilder stringbuffer$append(java.lang.StringBuilder buf, char x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static void stringbuffer$getChars(java.lang.StringBuilder buf, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(dst);
        buf.getChars(srcBegin, srcEnd, dst, dstBegin);
    }

    public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder buf, boolean x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder buf, int x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder buf, char[] x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder buf, char[] x, int start, int end) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x, start, end);
    }

    public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder buf, float x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder buf, long x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder buf, double x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder buf, java.lang.Object x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder buf, java.lang.String x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder buf, java.lang.StringBuffer x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(x);
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.append(x);
    }

    public static java.lang.StringBuilder stringbuilder$appendCodePoint(java.lang.StringBuilder buf, int x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.appendCodePoint(x);
    }

    public static int stringbuilder$capacity(final java.lang.StringBuilder buf) {
        return buf.capacity();
    }

    public static char stringbuilder$charAt(java.lang.StringBuilder buf, int idx) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.charAt(idx);
    }

    public static int stringbuilder$codePointBefore(java.lang.StringBuilder buf, int idx) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.codePointBefore(idx);
    }

    public static int stringbuilder$codePointAt(java.lang.StringBuilder buf, int idx) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.codePointAt(idx);
    }

    public static int stringbuilder$codePointCount(java.lang.StringBuilder buf, int start, int end) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.codePointCount(start, end);
    }

    public static java.lang.StringBuilder stringbuilder$delete(java.lang.StringBuilder buf, int start, int end) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.delete(start, end);
    }

    public static java.lang.StringBuilder stringbuilder$deleteCharAt(java.lang.StringBuilder buf, int idx) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.deleteCharAt(idx);
    }

    public static void stringbuilder$ensureCapacity(final java.lang.StringBuilder buf, final int size) {
        buf.ensureCapacity(size);
    }

    public static int stringbuilder$indexOf(java.lang.StringBuilder buf, java.lang.String str) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.indexOf(str);
    }

    public static int stringbuilder$indexOf(java.lang.StringBuilder buf, java.lang.String str, int from) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.indexOf(str, from);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, boolean x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, char x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, char[] x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, char[] x, int start, int end) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x, start, end);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, java.lang.CharSequence x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, java.lang.CharSequence x, int start, int end) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x, start, end);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, double x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, float x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, int x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, long x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, java.lang.Object x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static java.lang.StringBuilder stringbuilder$insert(java.lang.StringBuilder buf, int pos, java.lang.String x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.insert(pos, x);
    }

    public static int stringbuilder$lastIndexOf(java.lang.StringBuilder buf, java.lang.String str) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.lastIndexOf(str);
    }

    public static int stringbuilder$lastIndexOf(java.lang.StringBuilder buf, java.lang.String str, int from) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.lastIndexOf(str, from);
    }

    public static int stringbuilder$length(java.lang.StringBuilder buf) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.length();
    }

    public static int stringbuilder$offsetByCodePoints(java.lang.StringBuilder buf, int idx, int off) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.offsetByCodePoints(idx, off);
    }

    public static java.lang.StringBuilder stringbuilder$replace(java.lang.StringBuilder buf, int start, int end, java.lang.String x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.replace(start, end, x);
    }

    public static java.lang.StringBuilder stringbuilder$reverse(java.lang.StringBuilder buf) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        return buf.reverse();
    }

    public static void stringbuilder$setCharAt(java.lang.StringBuilder buf, int pos, char x) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        buf.setCharAt(pos, x);
    }

    public static void stringbuilder$setLength(java.lang.StringBuilder buf, int len) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualWrite(buf);
        buf.setLength(len);
    }

    public static java.lang.CharSequence stringbuilder$subSequence(java.lang.StringBuilder buf, int start, int end) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.subSequence(start, end);
    }

    public static java.lang.String stringbuilder$substring(java.lang.StringBuilder buf, int start) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.substring(start);
    }

    public static java.lang.String stringbuilder$substring(java.lang.StringBuilder buf, int start, int end) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.substring(start, end);
    }

    public static java.lang.String stringbuilder$toString(java.lang.StringBuilder buf) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.toString();
    }

    public static void stringbuilder$trimToSize(final java.lang.StringBuilder buf) {
        buf.trimToSize();
    }

    public static java.util.stream.IntStream stringbuilder$chars(final java.lang.StringBuilder buf) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.chars();
    }

    public static java.util.stream.IntStream stringbuilder$codePoints(final java.lang.StringBuilder buf) {
        com.zalviren.cover.agent.readwrite.Runtime.recordVirtualRead(buf);
        return buf.codePoints();
    }

    /**
     * callingClass is not part of String.equals; it is used only to pass through to
     * Runtime.onStringEquals.
     */
    @TakesCallingClass
    public static boolean string$equals(String str, Object other, Class<?> callingClass) {
        // Only String arguments are reported. A null or non-String other skips recording and goes
        // straight to equals, which then returns false. A null str reaches equals and throws
        // NullPointerException, after any recording.
        if (other instanceof String) {
            Runtime.onStringEquals(str, (String) other, callingClass);
        }
        return str.equals(other);
    }

    /**
     * The pattern is recorded before matching, so an invalid regex that makes matches throw
     * PatternSyntaxException leaves the pattern recorded but no input record. The input is
     * recorded after matching because it is reported together with the boolean result.
     */
    public static boolean string$matches(String str, String regex) {
        Runtime.recordPatternValue(regex);
        boolean result = str.matches(regex);
        Runtime.recordRegexInputForMatches(str, result);
        return result;
    }

    /**
     * Same order as string$matches. recordRegexInputForReplace needs the result, so it runs only
     * if the replacement succeeds; a bad group reference in replacement throws first. If nothing
     * matches, the result is equal to str.
     */
    public static String string$replaceFirst(String str, String regex, String replacement) {
        Runtime.recordPatternValue(regex);
        String result = str.replaceFirst(regex, replacement);
        Runtime.recordRegexInputForReplace(str, replacement, result);
        return result;
    }

    /**
     * This shares recordRegexInputForReplace with string$replaceFirst, so the two differ in the
     * record only through the result passed. For example, "aaa" with regex "a" and replacement "b"
     * gives "bbb" here and "baa" from replaceFirst.
     */
    public static String string$replaceAll(String str, String regex, String replacement) {
        Runtime.recordPatternValue(regex);
        String result = str.replaceAll(regex, replacement);
        Runtime.recordRegexInputForReplace(str, replacement, result);
        return result;
    }

    /**
     * get counts as a read even when it runs the initial value supplier for the calling thread.
     * The read is recorded against the ThreadLocal object, not the per-thread value.
     */
    public static <T> T threadlocal$get(ThreadLocal<T> that) {
        Runtime.recordVirtualRead(that);
        return that.get();
    }

    /**
     * set and remove are both counted as writes to the ThreadLocal object; the value itself is not
     * recorded.
     */
    public static <T> void threadlocal$set(ThreadLocal<T> that, T value) {
        Runtime.recordVirtualWrite(that);
        that.set(value);
    }

    public static <T> void threadlocal$remove(ThreadLocal<T> that) {
        Runtime.recordVirtualWrite(that);
        that.remove();
    }

    /**
     * Records a read of the iterator object itself. An iterator obtained through iterable$iterator
     * is the object recordVirtualAlias returned.
     */
    public static <T> void iterator$forEachRemaining(Iterator<T> that, Consumer<? super T> f) {
        Runtime.recordVirtualRead(that);
        that.forEachRemaining(f);
    }

    /**
     * hasNext is delegated without recording anything.
     */
    public static <T> boolean iterator$hasNext(Iterator<T> that) {
        return that.hasNext();
    }
}
