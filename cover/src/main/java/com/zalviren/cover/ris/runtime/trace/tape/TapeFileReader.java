/*
 * Parses a binary tape file record by record and reports each record to a TapeVisitor in file
 * order. read walks the source once, decoding each record header and then its values through the
 * recursive readValue and readArray, which build ValueRecord, ClassRecord, ReferenceRecord and
 * ArrayRecord objects. index counts the records and, with the source position, is attached to
 * every ClassFileLimitException raised through fail.
 */
package com.zalviren.cover.ris.runtime.trace.tape;

import com.zalviren.cover.ris.runtime.exceptions.ClassFileLimitException;
import com.zalviren.cover.ris.runtime.recording.BinaryFileReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.BufferUnderflowException;

/** A reader of tape files. */
public class TapeFileReader implements AutoCloseable {

  private final BinaryFileReader source;
  private final TapeVisitor visitor;
  /**
   * Zero-based number of the record being parsed; it is also the record count once read has
   * finished.
   */
  private int index;

  // flag bits that the visitor and the stored records must agree on
  static {
    // Each check confirms that a flag written as a signed byte reads back unsigned as the same
    // int, for example (byte) -128 becomes 128.
    assert 128 == Byte.toUnsignedInt((byte) -128)
        : String.format(
            "Expected equal values but TapeVisitor.FLAG_THROWS = %d and Byte.toUnsignedInt(StoreFlags.FLAG_THROWS) = %d",
            128, Byte.toUnsignedInt((byte) -128));
    assert 32 == Byte.toUnsignedInt((byte) 32)
        : String.format(
            "Expected equal values but TapeVisitor.FLAG_ACT = %d and Byte.toUnsignedInt(StoreFlags.FLAG_ACT) = %d",
            32, Byte.toUnsignedInt((byte) 32));
    assert 16 == Byte.toUnsignedInt((byte) 16)
        : String.format(
            "Expected equal values but TapeVisitor.FLAG_ARRANGE = %d and Byte.toUnsignedInt(StoreFlags.FLAG_ARRANGE) = %d",
            16, Byte.toUnsignedInt((byte) 16));
  }

  public TapeFileReader(File tape, TapeVisitor visitor) throws FileNotFoundException {
    this(new BinaryFileReader(tape), visitor);
  }

  private TapeFileReader(BinaryFileReader source, TapeVisitor visitor) {
    this.source = source;
    this.visitor = visitor;
    index = 0;
  }

  /**
   * Single use: index counts records, so a second call fails the assertion. A record is flags
   * byte, thread id int, clock long, caller clock long, member id int, 'this' header, then values.
   */
  public final void read() throws ClassFileLimitException {
    assert index == 0 : "Instances of TapeFileReader cannot be reused";
    // The visitor learns the total byte size before any record is visited.
    visitor.beginTape(source.size());

    while (source.hasRemaining()) {
      visitor.beginRecord(source.getPosition(), index);

      try {
        int flags = source.readByte() & 0xff;
        int threadId = source.readInt();
        long clock = source.readLong();
        long callerClock = source.readLong();
        int memberId = source.readInt();
        ReferenceRecord thisRef = null;
        byte b = source.readByte();
        // Header 4 means a reference id follows and 3 means no 'this'; these are the same tags
        // readValue uses for references and null.
        if (b == 4) {
          thisRef = new ReferenceRecord(source.readInt());
        } else if (b != 3) {
          fail("Invalid record: 'this' reference expected to be OID or null, but found header: %#02x", b);
        }

        // Bit 0x40 marks a record with a single value instead of a target plus an argument list.
        if ((flags & 0x40) != 0) {
          TapeValue result = readValue();
          visitor.visitSimpleRecord(threadId, clock, callerClock, memberId, thisRef, result);
        } else {
          TapeValue target = readValue();
          // The count is a signed short, so a negative count makes the array allocation throw, and
          // that is reported as an invalid record.
          int count = source.readShort();
          TapeValue[] args = new TapeValue[count];
          for (int i = 0; i < count; i++) {
            args[i] = readValue();
          }

          // Clears bit 0x40 and the low four bits before passing flags on, so 0xA3 becomes 0xA0.
          int realFlags = flags & ~0x4f;
          visitor.visitRecord(threadId, clock, callerClock, memberId, realFlags, target, thisRef, args);
        }
      } catch (ClassFileLimitException ex) {
        // Rethrown first so that errors already raised by fail keep their message instead of being
        // rewrapped by the general catch below.
        throw ex;
      } catch (BufferUnderflowException ex) {
        // Running out of bytes partway through a record is reported as a truncated file, not as a
        // malformed one.
        fail("Truncated file");
      } catch (Exception ex) {
        fail("Invalid record: %s", ex.getMessage());
      }

      // Advanced only after a whole record parsed; any failure above has already thrown.
      index += 1;
    }

    // Called once more with the end offset and the final count, as TapeVisitor documents.
    visitor.beginRecord(source.getPosition(), index);
    visitor.endTape();
  }

  private void fail(String message, Object... args) throws ClassFileLimitException {
    // The exception carries the record index, the current byte position and the file size, so a
    // caller can locate the bad record.
    throw new ClassFileLimitException(
        String.format(message, args), index, source.getPosition(), source.size());
  }

  private TapeValue readValue() throws ClassFileLimitException {
    // Values nest through readArray, so one call may read a whole array tree.
    byte tag = source.readByte();
    // each value starts with a one-byte kind tag
    switch (tag) {
      case 5:
        return new ValueRecord(source.readByte() != 0);
      case 6:
        return new ValueRecord(source.readByte());
      case 7:
        return new ValueRecord(source.readChar());
      case 8:
        return new ValueRecord(source.readShort());
      case 9:
        return new ValueRecord(source.readInt());
      case 10:
        return new ValueRecord(source.readLong());
      case 11:
        return new ValueRecord(source.readFloat());
      case 12:
        return new ValueRecord(source.readDouble());
      case 13:
        return new ValueRecord(source.readShortString());
      case 14:
        return new ClassRecord(source.readShortString());
      case 3:
        return ValueRecord.NULL;
      case 4:
        return new ReferenceRecord(source.readInt());
      case 15:
        return readArray();
      default:
        assert source.getPosition() >= 2 : String.format("Expected reader position >= 2 but got %d", source.getPosition());
        // The assertion guards this step back, which must not go to a negative position.
        source.seek(source.getPosition() - 2); // back to the header
        fail("Invalid record: kind %#02x", tag);
        // fail always throws, but Java cannot see that, so this throw lets the method end without
        // a return.
        throw new AssertionError("Unreachable line");
    }
  }

  private ArrayRecord readArray() throws ClassFileLimitException {
    int trueLength = source.readInt();

    // The element count is an unsigned byte, so at most 255 elements are stored, while trueLength
    // can be larger.
    int count = source.readByte() & 0xff;
    TapeValue[] elements = new TapeValue[count];
    for (int i = 0; i < count; i++) {
      elements[i] = readValue();
    }

    // ArrayRecord asserts that trueLength is at least the number of stored elements.
    return new ArrayRecord(trueLength, elements);
  }

  @Override
  public void close() {
    source.close();
  }
}
