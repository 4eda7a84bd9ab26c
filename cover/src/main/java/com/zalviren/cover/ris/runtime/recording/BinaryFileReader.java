/*
 * Reads big-endian primitives and length-prefixed UTF-8 strings from a file in order, through an 8
 * KiB heap buffer over a read-only FileChannel. Every read method first calls ensureAvailable,
 * which refills the buffer from the channel when too few unread bytes remain. bufferOffset records
 * the file offset of buffer index 0, so getPosition is that offset plus the buffer's read
 * position. seek moves the channel and empties the buffer, and any IOException is rethrown as an
 * IllegalStateException naming the file.
 */
package com.zalviren.cover.ris.runtime.recording;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

public final class BinaryFileReader implements AutoCloseable {

    private final int bufferSize = 8 * 1024;
    private final FileChannel channel;
    private final File file;
    private final ByteBuffer buffer;
    /**
     * File offset of buffer index 0; ensureAvailable and seek keep it in step with compaction and
     * repositioning so that getPosition stays correct.
     */
    private long bufferOffset;

    public BinaryFileReader(final File file) throws FileNotFoundException {
        this.channel = new RandomAccessFile(file, "r").getChannel();
        this.file = file;
        this.buffer = ByteBuffer.allocate(bufferSize);
        // seek(0) leaves the buffer empty (limit 0), so the first read fills it from the start of
        // the file.
        seek(0);
    }

    public final byte readByte() {
        ensureAvailable(1);
        return buffer.get();
    }

    public final char readChar() {
        ensureAvailable(2);
        return buffer.getChar();
    }

    public final short readShort() {
        ensureAvailable(2);
        return buffer.getShort();
    }

    public final int readInt() {
        ensureAvailable(4);
        return buffer.getInt();
    }

    public final long readLong() {
        ensureAvailable(8);
        return buffer.getLong();
    }

    public final float readFloat() {
        ensureAvailable(4);
        return buffer.getFloat();
    }

    public final double readDouble() {
        ensureAvailable(8);
        return buffer.getDouble();
    }

    /**
     * Reads a two-byte length, then that many bytes, and decodes them as UTF-8.
     */
    public final String readShortString() {
        final int length = readShort();
        final byte[] bytes = new byte[length];
        readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Same as readShortString but with a four-byte length prefix.
     */
    public final String readIntString() {
        final int length = readInt();
        final byte[] bytes = new byte[length];
        readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public final void readBytes(final byte[] bytes) {
        int offset = 0;
        while (offset < bytes.length) {
            // Each chunk is capped at bufferSize because ensureAvailable can hold at most one full
            // buffer; a 20000-byte array is read as 8192, 8192 and 3616 bytes.
            final int chunk = Math.min(bytes.length - offset, bufferSize);
            ensureAvailable(chunk);
            buffer.get(bytes, offset, chunk);
            offset += chunk;
        }
    }

    /**
     * Only tops up: one channel.read may return fewer bytes than asked, and near end of file the
     * method returns with too few bytes, so the following get throws BufferUnderflowException.
     */
    private void ensureAvailable(final int requiredBytes) {
        if (buffer.remaining() >= requiredBytes) {
            return;
        }
        // compact drops the bytes already read, so their count moves into bufferOffset; with
        // offset 0 and position 8190, the offset becomes 8190 and the 2 unread bytes move to index
        // 0.
        bufferOffset += buffer.position();
        buffer.compact();
        try {
            channel.read(buffer);
        } catch (IOException e) {
            throw wrapError(e);
        }
        // flip turns the refilled region back into readable data that starts at the new
        // bufferOffset.
        buffer.flip();
    }

    public final long getPosition() {
        return bufferOffset + buffer.position();
    }

    public final void seek(final long position) {
        try {
            channel.position(position);
        } catch (IOException e) {
            throw wrapError(e);
        }
        bufferOffset = position;
        // Position and limit of 0 discard bytes buffered from the old location, so the next read
        // refills from the new one.
        buffer.position(0);
        buffer.limit(0);
    }

    public final boolean hasRemaining() {
        // Compares the logical read position, not the buffer contents, with the channel's current
        // size.
        if (getPosition() < size()) {
            return true;
        }
        return false;
    }

    public final long size() {
        try {
            return channel.size();
        } catch (IOException e) {
            throw wrapError(e);
        }
    }

    public final File getFile() {
        return this.file;
    }

    private RuntimeException wrapError(final IOException e) {
        return new IllegalStateException(String.format("'%s': unable to read", file), e);
    }

    @Override
    public final void close() {
        try {
            channel.close();
        } catch (IOException e) {
            throw wrapError(e);
        }
    }

    @Override
    public final String toString() {
        final String format = "BinaryFileReader{file='%s', pos=%d+%d, lim=%d, size=%d}";
        return String.format(format, file, bufferOffset, buffer.position(), buffer.limit(), size());
    }
}
