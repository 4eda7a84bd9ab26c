/*
 * Collects recording metadata through setters and writes all of it, only when closed, as the
 * control-file header that RecordingHeader.read parses. The header is MAGIC, a format-version
 * long, the start and end times, then seven strings, each prefixed by its UTF-8 byte length.
 * Values must be set before close, and close flushes the buffer and closes the file.
 */
package com.zalviren.cover.ris.runtime.recording;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.annotation.Nullable;

public class TraceWriter implements AutoCloseable {

    public static final byte[] MAGIC = {'D', 'C', 'R', 'T'};

    private ByteBuffer buffer;
    private final RecordingFile file;

    private long startTime;
    private long endTime;
    private String targetClass;
    private String host;
    private String vmName;
    private String vmVendor;
    private String vmVersion;
    /**
     * The classpath is captured when the writer is constructed, and no setter replaces it.
     */
    private String classpath = System.getProperty("java.class.path");
    private String workingDirectory;

    public TraceWriter(final Path file) throws IOException {
        this(new RecordingFile(file), ByteBuffer.allocateDirect(16 << 10));
    }

    private TraceWriter(final RecordingFile file, final ByteBuffer buffer) {
        this.file = file;
        this.buffer = buffer;
    }

    public final void setStartTime(final long startTime) {
        this.startTime = startTime;
    }

    public final void setEndTime(final long endTime) {
        this.endTime = endTime;
    }

    public final void setTargetClass(final String targetClass) {
        // Binary names use dots (a.b.C), internal names use slashes (a/b/C).
        assert !targetClass.contains("/") : "Expected a binary name, not an internal name";
        this.targetClass = targetClass;
    }

    public final void setHost(final String host) {
        this.host = host;
    }

    public final void setVmInfo(final String vmName, final String vmVendor, final String vmVersion) {
        this.vmName = vmName;
        this.vmVendor = vmVendor;
        this.vmVersion = vmVersion;
    }

    public final void recordWorkingDirectory() {
        // user.dir is read when this method runs; if it is never called, an empty string is
        // written.
        this.workingDirectory = System.getProperty("user.dir");
    }

    private void writeLong(final long data) {
        if (buffer.remaining() < Long.BYTES) {
            flushBuffer();
        }
        buffer.putLong(data);
    }

    private void writeString(@Nullable String data) {
        if (data == null) {
            // Null is written as a zero-length string, which RecordingHeader reads back as "".
            data = "";
        }

        final byte[] byteArray = data.getBytes(StandardCharsets.UTF_8);
        final int requiredBytes = Integer.BYTES + byteArray.length;
        if (buffer.remaining() < requiredBytes) {
            flushBuffer();
        }
        // A string larger than the whole buffer gets a heap buffer sized to fit it. The flush
        // above has already emptied the old buffer, and the larger one stays in use: a 20000-byte
        // classpath needs 20004 bytes, more than 16384, so the buffer becomes 20004 bytes.
        if (buffer.capacity() < requiredBytes) {
            assert buffer.position() == 0 : "Buffer should be empty";
            buffer = ByteBuffer.allocate(requiredBytes);
        }
        buffer.putInt(byteArray.length);
        buffer.put(byteArray);
    }

    // writes out the buffered bytes, then clears `buffer`
    private void flushBuffer() {
        buffer.flip();
        file.write(buffer);
    }

    @Override
    public synchronized void close() {
        // MAGIC is put without a capacity check, relying on the buffer still being empty when
        // close runs.
        assert buffer.remaining() >= MAGIC.length
                : String.format("Expected buffer.remaining() >= %d but got %d", MAGIC.length, buffer.remaining());

        buffer.put(MAGIC);
        // trace format version
        writeLong(-1725617816541423031L);
        writeLong(startTime);
        writeLong(endTime);
        writeString(targetClass);
        writeString(host);
        writeString(vmName);
        writeString(vmVendor);
        writeString(vmVersion);
        writeString(classpath);
        writeString(workingDirectory);
        flushBuffer();
        file.close();
    }
}
