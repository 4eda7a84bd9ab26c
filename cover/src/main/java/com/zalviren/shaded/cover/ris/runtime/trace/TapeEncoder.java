package com.zalviren.shaded.cover.ris.runtime.trace;

import com.zalviren.shaded.cover.ris.runtime.shadow.IdentityShadow;
import com.zalviren.shaded.cover.ris.runtime.shadow.Invocation;
import com.zalviren.shaded.cover.ris.runtime.shadow.LengthShadow;
import com.zalviren.shaded.cover.ris.runtime.shadow.Shadow;
import com.zalviren.shaded.cover.ris.runtime.util.StringFormat;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Writes method invocations and their arguments to an event tape.
 * Each thread writes through its own encoder.
 */
public class TapeEncoder {

    /**
     * Shared zero-length array given to writeElements when only a length is recorded. With a count
     * of 0, no element is ever read from it.
     */
    private static final Object[] emptyArgs = {};

    /**
     * Buffer the encoded events are written to.
     */
    public final ByteBuffer buffer;

    /**
     * Constructs an encoder instance for a thread's exclusive use.
     * @param buffer IO buffer (flippable)
     */
    public TapeEncoder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Writes an invocation and its arguments to the binary tape. Encoded using a
     * simple protocol (some bytes simply represent type tags for value interpretation).
     *
     * Protocol:
     {
     unsigned byte : flags (0x40 field, 0x80 throws, 0x20 act, 0x10 arrange)
     int   : thread ID of calling thread
     long  : clock of the invocation
     long  : clock of the caller (the invocation's own clock without caller)
     int   : member ID
     value : this_ (shadow or null)
     value : field value, or return value followed by
     short : number of arguments
     [...] : encoded arguments
     }
     * @param invocation invocation to write
     */
    public final void writeInvocation(Invocation invocation) {
        Object[] arguments = invocation.getArguments();
        assert arguments.length < (1 << Short.SIZE) :
                "Cannot write more than 2^16 method arguments";

        // Write encoding flags
        byte flags = 0;
        // Plain assignment rather than OR is enough because flags is still zero here; the later
        // bits are ORed onto it.
        if (invocation.member.info.kind.isField()) flags = (byte)0x40;
        if (invocation.isThrows()) flags |= (byte)0x80;
        if (invocation.isAct()) flags |= (byte)0x20;
        if (invocation.isArrange()) flags |= (byte) 0x10;
        // An invocation without a caller records its own clock in both slots, so a reader sees
        // equal clocks for a top-level call.
        long callerClock = invocation.caller == null ?
                invocation.getClock() : invocation.caller.getClock();

        buffer.put(flags);
        buffer.putInt(invocation.getTid());
        buffer.putLong(invocation.getClock());
        buffer.putLong(callerClock);
        buffer.putInt(invocation.member.info.uniqueId);
        // A null receiver still writes the null tag, so the value slot is always present and the
        // reader's offsets stay aligned.
        if (invocation.this_ == null) {
            writeNull();
        } else {
            writeShadow(invocation.this_);
        }

        // Field accesses carry their single value; calls carry the return
        // value and the arguments
        if (invocation.member.info.kind.isField()) {
            assert arguments.length == 1 : String.format(
                    "Expected 1 argument but got %d", arguments.length
            );
            writeValue(arguments[0], invocation.member.returnsArray);
        } else {
            writeValue(invocation.getReturn(), invocation.member.returnsArray);
            // Written as a signed short. The assertion above bounds the count below 65536.
            buffer.putShort((short) arguments.length);
            for (int nArg = 0; nArg < arguments.length; ++nArg){
                // argIsArray is indexed alongside arguments and needs at least as many entries.
                writeValue(arguments[nArg], invocation.member.argIsArray[nArg]);
            }
        }
    }

    private void writeArray(Object object) {
        int length = Array.getLength(object);
        // Only the first 128 elements are recorded, but the full length is written. For example, a
        // 1000-element array writes length 1000, count 128, then 128 values.
        final int maxBytes = 128; // max elements to record
        int nRecord = Integer.min(length, maxBytes);
        writeElements(object, length, nRecord);
    }

    private void writeElements(Object object, int length, int nRecord) {
        assert nRecord < 256 : "Cannot record more than 2^8 array elements to the trace";
        buffer.put((byte) 15); // array tag
        buffer.putInt(length);
        // The count occupies a single byte, so it must be read back as unsigned: 128 is stored as
        // 0x80.
        buffer.put((byte) nRecord);
        for (int n = 0; n < nRecord; ++n){
            // Elements are always written with wrapPrimitive false, so an Integer element uses the
            // int tag and never the length form.
            writeValue(Array.get(object, n), false);
        }
    }

    private void writeString(String s){
        // The limit counts encoded bytes, not characters. A string of 1000 two-byte characters
        // keeps its first 400.
        final int maxBytes = 800; // max bytes to record
        byte [] buffer = s.getBytes(StandardCharsets.UTF_8);
        int nBytes = Integer.min(buffer.length, maxBytes);
        assert nBytes < (1 << Short.SIZE) : "Cannot record strings longer than 2^16 " +
                "characters to the trace";
        this.buffer.put((byte) 13); // string tag
        this.buffer.putShort((short) nBytes);
        this.buffer.put(buffer, 0, nBytes);
    }

    private void writeClass(Class<?> c) {
        // Class names use the platform default charset and, unlike strings, are not truncated.
        byte[] s = c.getName().getBytes(Charset.defaultCharset());
        buffer.put((byte) 14); // class tag
        buffer.putShort((short) s.length);
        buffer.put(s);
    }

    /**
     * Tags: 3 null, 4 shadow, 5 to 12 the boxed primitives, 13 string, 14 class, 15 array. The
     * loop only repeats when a Number is swapped for its shadow, so the shadow goes through the
     * same type checks.
     */
    private void writeValue(Object value, boolean wrapPrimitive) {
        while (true) {
            if (value == null) {
                writeNull();
                return;
            }
            Class<?> type = value.getClass();
            // These are exact class comparisons, not instanceof checks.
            if (type == Shadow.class) {
                writeShadow((Shadow) value);
            } else if (type == IdentityShadow.class) {
                writeShadowRef((IdentityShadow) value);
            } else if (type.isArray()) {
                writeArray(value);
            } else if (type == LengthShadow.class) {
                // A LengthShadow carries only its true length: it becomes an array header with
                // zero recorded elements.
                writeElements(emptyArgs, ((LengthShadow) value).trueLength, 0);
            } else {
                String s = type.getName();
                switch (s) {
                    case "java.lang.Boolean":
                        buffer.put((byte) 5);
                        buffer.put(((boolean) value) ? (byte) 1 : (byte) 0);
                        break;
                    case "java.lang.Byte":
                        buffer.put((byte) 6);
                        buffer.put((byte) value);
                        break;
                    case "java.lang.Character":
                        buffer.put((byte) 7);
                        buffer.putChar((char) value);
                        break;
                    case "java.lang.Short":
                        buffer.put((byte) 8);
                        buffer.putShort((short) value);
                        break;
                    case "java.lang.Integer":
                        // With wrapPrimitive set, an int is written as tag 15 with that length and
                        // no elements, the same form a LengthShadow takes.
                        if (wrapPrimitive) {
                            // Record the value as the length of an empty array
                            writeElements(emptyArgs, (int)value, 0);
                        } else {
                            buffer.put((byte) 9);
                            buffer.putInt((int) value);
                        }
                        break;
                    case "java.lang.Long":
                        buffer.put((byte) 10);
                        buffer.putLong((long) value);
                        break;
                    case "java.lang.Float":
                        buffer.put((byte) 11);
                        buffer.putFloat((float) value);
                        break;
                    case "java.lang.Double":
                        buffer.put((byte) 12);
                        buffer.putDouble((double) value);
                        break;
                    case "java.lang.String":
                        writeString((String) value);
                        break;
                    case "java.lang.Class":
                        writeClass((Class<?>) value);
                        break;
                    default:
                        // Any other boxed type must have a shadow distinct from itself, otherwise
                        // the loop would not end.
                        assert value instanceof Number :
                                String.format("Expected a number but got %s", value.getClass().getName());
                        Object shadow = com.zalviren.shaded.cover.ris.runtime.Runtime.getUsageShadowAtRuntime(value);
                        assert shadow != null : "The shadow of '" + value + "' cannot be null";
                        assert shadow != value :
                                "The shadow of '" + value + "' cannot be a boxed primitive";
                        value = shadow;
                        continue;
                }
                // Every case except default leaves the loop here.
                break;
            }
            break;
        }
    }

    private void writeShadow(Shadow shadow) {
        buffer.put((byte) 4); // shadow tag
        buffer.putInt(shadow.oid);
    }

    /**
     * Shares tag 4 with writeShadow, so the reader decodes both as a four-byte reference.
     */
    private void writeShadowRef(IdentityShadow shadow) {
        buffer.put((byte) 4); // shadow tag
        buffer.putInt(shadow.identityHash);
    }

    private void writeNull() {
        buffer.put((byte) 3); // null tag
    }

    @Override
    public String toString() {
        return StringFormat.format(
                "TapeEncoder{pos=%d lim%d cap=%d}",
                buffer.position(), buffer.limit(), buffer.capacity()
        );
    }

}
