/*
 * Packs hit records of two ints (the method's unique id, then its count) into a 16 KiB direct
 * buffer and passes the buffer to RecordingFile when it is full. RecordingFile.write clears the
 * buffer after writing, so filling resumes at index 0. close writes out what is left before
 * closing the file.
 */
package com.zalviren.cover.ris.runtime.recording;

import com.zalviren.cover.ris.runtime.MethodId;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;

public final class HitsWriter implements AutoCloseable {

    private final RecordingFile file;
    private final ByteBuffer buffer;

    public HitsWriter(final Path file) throws IOException {
        this(new RecordingFile(file), ByteBuffer.allocateDirect(16 << 10));
    }

    private HitsWriter(final RecordingFile file, final ByteBuffer buffer) {
        this.file = file;
        this.buffer = buffer;
    }

    public final void writeHit(final MethodId methodId, final int hitCount) {
        // Flushing when fewer than 8 bytes remain keeps every record whole inside one write.
        if (buffer.remaining() < Integer.BYTES + Integer.BYTES) {
            flushBuffer();
        }

        buffer.putInt(methodId.uniqueId);
        buffer.putInt(hitCount);
    }

    // writes out the buffered bytes, then clears `buffer`
    private synchronized void flushBuffer() {
        buffer.flip();
        file.write(buffer);
    }

    @Override
    public final void close() {
        flushBuffer();
        file.close();
    }
}
