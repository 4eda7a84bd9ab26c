/*
 * Serializes MethodId records into a 16 KiB direct buffer in the layout MembersReader decodes,
 * flushing to a RecordingFile when the next record might not fit. writeMember, flushBuffer and
 * close are synchronized on the writer, so records written from several threads do not interleave.
 * The flushing flag is checked only by assertions and marks a flush that is in progress.
 */
package com.zalviren.cover.ris.runtime.recording;

import com.zalviren.cover.ris.runtime.MethodId;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public class MembersWriter implements AutoCloseable {

    private final RecordingFile file;
    private final ByteBuffer buffer;
    private boolean flushing;

    public MembersWriter(final Path file) throws IOException {
        this(new RecordingFile(file), 16 << 10);
    }

    private MembersWriter(final RecordingFile file, final int bufferSize) {
        this.file = file;
        this.buffer = ByteBuffer.allocateDirect(16 << 10);
        this.flushing = false;
    }

    public final synchronized void writeMember(final MethodId methodId) {
        // Reserves three bytes per char of the three strings, plus the id, three length prefixes and
        // two flag bytes. Names of 3, 4 and 3 chars reserve 4 + 30 + 12 + 2 = 48 bytes.
        final int requiredBytes = Integer.BYTES
                + 3 * (methodId.className.length() + methodId.methodName.length() + methodId.descriptor.length()) + 3 * Integer.BYTES
                + Byte.BYTES + Byte.BYTES;

        assert !flushing : "Expected no ongoing flush";

        // The estimate is an upper bound on the encoded size, since UTF-8 needs at most three
        // bytes per UTF-16 char (a surrogate pair takes four bytes for two chars).
        if (buffer.remaining() < requiredBytes) {
            flushBuffer();
        }

        buffer.putInt(methodId.uniqueId);
        // The kind is stored as its ordinal in one byte, which the reader uses as an index into
        // MethodKind.values().
        buffer.put((byte)methodId.kind.ordinal());
        writeString(methodId.className);
        writeString(methodId.methodName);
        writeString(methodId.descriptor);
        // Static is 1 and instance is 0; the reader treats any nonzero byte as static.
        buffer.put(methodId.isStatic ? (byte)1 : 0);
    }

    private void writeString(final String data) {
        // the length prefix counts the encoded bytes, as the reader expects
        final byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        buffer.putInt(bytes.length);
        buffer.put(bytes);
    }

    private synchronized void flushBuffer() {
        assert !flushing : "Expected no ongoing flush";
        flushing = true;
        // flip exposes the bytes written so far; RecordingFile.write clears the buffer afterwards,
        // ready for the next record.
        buffer.flip();
        file.write(buffer);
        flushing = false;
    }

    @Override
    public synchronized void close() {
        // Remaining records are written before the file is closed; writeMember after close writes
        // into a buffer that is never flushed.
        flushBuffer();
        file.close();
    }
}
