package com.zalviren.codec;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;

import jetbrains.exodus.ArrayByteIterable;
import jetbrains.exodus.ByteBufferByteIterable;
import jetbrains.exodus.ByteIterable;
import jetbrains.exodus.ByteIterator;

final class ByteIterables {

  private ByteIterables() {}

  /**
   * Single, shared instance of the reflected field `ByteBufferByteIterable.buffer` which we will
   * be reading to get direct access to a `ByteBuffer` behind a `ByteIterable`. If something went
   * wrong and we can't obtain the field via reflection, this field will remain null, and we won't
   * try reflecting again. Similarly, if reflection works and we obtain the field instance, but its
   * type is not `ByteBuffer`, we'll set this instance to null.
   */
  private static Field bufferField;

  static {
    // Any reflection failure leaves bufferField null, so getBuffer returns null and callers use
    // the slower paths.
    Field f;
    try {
      f = ByteBufferByteIterable.class.getDeclaredField("buffer");
      f.setAccessible(true);
      // The type check lets getBuffer cast the field value without a ClassCastException.
      if (f.getType() != ByteBuffer.class) {
        f = null;
      }
    } catch (NoSuchFieldException | SecurityException e) {
      f = null;
    }

    bufferField = f;
  }

  /**
   * Read the field `ByteBufferByteIterable.buffer` from a given `ByteIterable` instance, returning
   * it if available. If the iterable is of the wrong type, or if we can't access the field in any
   * way, then we return null.
   */
  static ByteBuffer getBuffer(ByteIterable it) {
    if (bufferField == null) {
      return null;
    }
    // Only ByteBufferByteIterable declares the reflected field.
    if (!(it instanceof ByteBufferByteIterable)) {
      return null;
    }

    try {
      return (ByteBuffer) bufferField.get(it);
    } catch (IllegalAccessException e) {
      return null;
    }
  }

  /** Collects written bytes in memory and exposes them as a `ByteIterable`. */
  static final class ByteOutput implements ByteSink {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    @Override
    public final void writeByte(byte b) {
      bytes.write(b);
    }

    @Override
    public final void writeShort(short s) {
      // ByteBuffer defaults to big-endian, so 0x0102 is written as the bytes 01 02. The same holds
      // for writeInt and writeLong.
      ByteBuffer b = ByteBuffer.allocate(2);
      b.putShort(s);
      b.flip();
      byte[] bytes = b.array();
      writeBytes(bytes);
    }

    @Override
    public final void writeInt(int i) {
      ByteBuffer b = ByteBuffer.allocate(4);
      b.putInt(i);
      b.flip();
      byte[] bytes = b.array();
      writeBytes(bytes);
    }

    @Override
    public final void writeLong(long l) {
      ByteBuffer b = ByteBuffer.allocate(8);
      b.putLong(l);
      b.flip();
      byte[] bytes = b.array();
      writeBytes(bytes);
    }

    @Override
    public final void writeBytes(byte[] array) {
      bytes.write(array, 0, array.length);
    }

    public final ByteIterable toIterable() {
      return new ArrayByteIterable(bytes.toByteArray());
    }
  }

  /** Reads values sequentially from a `ByteIterable`, keeping track of the read position. */
  static final class ByteInput implements ByteSource {
    private final ByteIterable source;
    private final int length;
    /**
     * position counts the bytes taken from iterator. readBytes slices the source at that offset,
     * so every read must advance both.
     */
    private final ByteIterator iterator;
    private int position;

    ByteInput(ByteIterable source) {
      this.source = source;
      this.length = source.getLength();
      this.position = 0;
      this.iterator = source.iterator();
    }

    @Override
    public final byte readByte() {
      byte b = iterator.next();
      ++position;
      return b;
    }

    @Override
    public final short readShort() {
      // Reads exactly the two bytes writeShort produces; the cast keeps the low 16 bits.
      short s = (short) iterator.nextLong(2);
      position += 2;
      return s;
    }

    @Override
    public final int readInt() {
      int d = (int) iterator.nextLong(4);
      position += 4;
      return d;
    }

    @Override
    public final long readLong() {
      long l = iterator.nextLong(8);
      position += 8;
      return l;
    }

    /**
     * Attempt to obtain the bytes from the `ByteBuffer` behind a `ByteBufferByteIterable`.
     *
     * @return Byte array of given length from given bytes. Will be the backing array when it
     *     covers exactly the requested bytes from the start; otherwise a new array is allocated
     *     and filled. Returns null if the buffer is not accessible.
     */
    private static byte[] sliceBytes(int length, ByteIterable source, int start) {
      ByteBuffer b;
      if ((b = ByteIterables.getBuffer(source)) == null) {
        return null;
      }

      // The backing array is shared only when the buffer starts at zero with exactly length bytes
      // left. The array may still be longer, and readBytes trims it.
      if (start == 0 && b.position() == 0 && b.remaining() == length) {
        // The buffer holds exactly the requested bytes, so share its array if possible
        try {
          // this throws for a read-only buffer or one without an accessible array
          if (b.arrayOffset() == 0) {
            return b.array();
          }
        } catch (UnsupportedOperationException e) {
          // continue and allocate the array ourselves
        }
      }

      // Split off a sub-buffer sharing the same bytes, then copy the requested
      // bytes into a new array. This also works on read-only `ByteBuffer`s.
      b = b.slice();

      // Read from the given offset
      b.position(start);
      // slice starts at the buffer's current position, so start counts from there. Fewer than
      // length bytes after start throws BufferUnderflowException.
      byte[] bytes = new byte[length];
      b.get(bytes, 0, length);
      return bytes;
    }

    /**
     * Attempt to obtain the underlying byte array from a given `ByteIterable`, in case it knows how
     * to share it (like `ArrayByteIterable`). Returns null if the iterable does not support this.
     */
    private static byte[] iterableBytes(int length, ByteIterable source, int start) {
      // Only a plain array iterable: the store's own sub-iterables move their iterator when a
      // sub-iterable of them is read, so their bytes are read through the iterator instead.
      if (!(source instanceof ArrayByteIterable)) {
        return null;
      }
      try {
        final byte[] bytes;
        // The whole source is used directly; otherwise a sub-iterable covers start to
        // start+length. Either array may be longer than length.
        if (start == 0 && length == source.getLength()) {
          bytes = source.getBytesUnsafe();
        } else {
          bytes = source.subIterable(start, length).getBytesUnsafe();
        }
        return bytes;
      } catch (UnsupportedOperationException e) {
        return null;
      }
    }

    @Override
    public final byte[] readBytes(int length) {
      byte[] bytes;
      // Tries the buffer first, then the iterable's own array, then copies byte by byte.
      if ((bytes = sliceBytes(length, source, this.position)) == null) {
        bytes = iterableBytes(length, source, this.position);
      }
      // On short input this throws ArrayIndexOutOfBoundsException before position is advanced.
      if (bytes == null) {
        // Fall back to reading one byte at a time
        int i = 0;
        bytes = new byte[length];
        final ByteIterator thatIterator = this.iterator;
        while (i < length) {
          if (!thatIterator.hasNext()) {
            throw new ArrayIndexOutOfBoundsException();
          }
          bytes[i++] = thatIterator.next();
        }
      } else {
        // if we succeed, skip bytes to keep the iterator synchronised with the position
        iterator.skip(length);
      }
      this.position += length;
      // Only the first length bytes are returned. An exact-size result may be the source's own
      // array, so writing to it can change the source.
      if (bytes.length == length) {
        return bytes;
      } else {
        assert bytes.length > length;
        return Arrays.copyOf(bytes, length);
      }
    }

    @Override
    public final byte[] readRemaining() {
      // On an exhausted source this reads zero bytes and returns an empty array.
      return readBytes(length - position);
    }

    @Override
    public final boolean hasRemaining() {
      // The assertion checks that iterator and position still agree.
      boolean hasNext = iterator.hasNext();
      assert hasNext == (position < length);
      return hasNext;
    }
  }
}
