package com.zalviren.shaded.cover.ris.runtime.trace;

import com.zalviren.cover.ris.runtime.recording.RecordingFile;
import com.zalviren.shaded.cover.ris.runtime.shadow.Invocation;
import com.zalviren.shaded.cover.ris.runtime.util.Log;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes invocations to a tape file, using one encoder per thread.
 */
public final class TapeWriter implements AutoCloseable {

    private final RecordingFile tapeFile;
    private final int bufferSize;
    private final boolean flushEnabled;
    private final Object lock;
    private boolean closed;
    private final List<TapeEncoder> encoders;

    private ThreadLocal<TapeEncoder> localEncoder;

    /**
     * Creates a new trace writer
     * @param file the tape file to write to
     * @param flushToFile whether full buffers are written to the file; otherwise they are discarded
     */
    public TapeWriter(Path file, boolean flushToFile) throws IOException {
        // Each thread's buffer is 131072 bytes (128 KiB).
        this(file, flushToFile, 131072);
    }

    private TapeWriter(Path file, boolean flushToFile, int bufferSize) throws IOException {
        encoders = new ArrayList<>();
        // Direct-buffer encoders register themselves in encoders so close can flush them.
        localEncoder = new DirectBufferLocal();
        this.tapeFile = new RecordingFile(file);
        closed = false;
        lock = new Object();
        flushEnabled = flushToFile;
        this.bufferSize = bufferSize;
    }

    /**
     * Closes the tape file
     */
    @Override
    public final void close() {
        synchronized (lock){
            // A second close returns without flushing again.
            if (closed){
                tapeFile.getPath();
                return;
            }
            // Threads that first write after this point get heap encoders, which are not
            // registered and are therefore never flushed by close.
            localEncoder = new HeapBufferLocal();
        }

        // Flush the buffers of all direct-buffer encoders to the tape
        synchronized (lock){
            if (closed){
                return;
            }
            // Iterating under the lock keeps newEncoder from adding to the list during the loop.
            for (TapeEncoder encoder : encoders) {
                flushBuffer(encoder.buffer);
            }
            tapeFile.close();
            closed = true;
        }
    }

    /**
     * Writes a single invocation through the calling thread's encoder,
     * flushing its buffer when it runs full.
     *
     * @param invocation invocation and its state to write
     */
    public final void write(Invocation invocation) {
        // Flushing early when fewer than 512 bytes remain lets most invocations fit without an
        // overflow.
        final int overflowLimit = 0x200; // flush ahead when less than this is left
        // The lock keeps close from flushing this thread's buffer in the middle of a record.
        synchronized (lock) {
            TapeEncoder encoder = localEncoder.get();
            ByteBuffer buffer = encoder.buffer;
            if (buffer.remaining() < overflowLimit) {
                flushBuffer(buffer);
            }
            try {
                // The mark sits at the start of this invocation. On overflow, reset drops the
                // partial record, so only complete records reach the file.
                encoder.buffer.mark();
                encoder.writeInvocation(invocation);
            } catch (BufferOverflowException e) {
                encoder.buffer.reset();
                flushBuffer(encoder.buffer);
                // The retry goes into an emptied buffer. An invocation larger than the whole buffer
                // overflows again, and that exception propagates.
                encoder.writeInvocation(invocation);
            }
        }
    }

    /**
     * Flushes buffer to file.
     * @param buffer buffer to flush
     */
    private void flushBuffer(ByteBuffer buffer) {
        if (flushEnabled){
            synchronized (lock) {
                if (!closed) {
                    writeToFile(buffer);
                }
            }
        }
        // The buffer is cleared whether or not it was written, so with flushing disabled, or after
        // close, its contents are discarded.
        buffer.clear();
    }

    private void writeToFile(ByteBuffer buffer) {
        // Flip makes position..limit cover exactly the bytes encoded since the last clear.
        buffer.flip();
        int len = buffer.remaining();
        long pos = tapeFile.queryPosition();

        // Write the contents to file and check that the file grew by
        // exactly the bytes written.
        tapeFile.write(buffer);
        long size = tapeFile.queryPosition();
        // A mismatch means something else wrote to the file in between. It is only logged.
        if (size != (pos + len)){
            Log.warn("unsynchronized buffer writing, file size is %08x, expected %08x", size, pos+len);
        }
    }

    private final class DirectBufferLocal extends ThreadLocal {
        private TapeWriter owner;

        private DirectBufferLocal() {
            owner = TapeWriter.this;
        }

        @Override
        protected final Object initialValue() {
            return newEncoder();
        }

        private TapeEncoder newEncoder(){
            ByteBuffer buffer = java.nio.ByteBuffer.allocateDirect(
                    owner.bufferSize
            );
            TapeEncoder result = new TapeEncoder(buffer);
            // Registration takes the same lock close holds while iterating encoders.
            synchronized (owner.lock){
                owner.encoders.add(result);
            }
            return result;
        }
    }

    /**
     * Unlike DirectBufferLocal, these encoders are not added to encoders.
     */
    private final class HeapBufferLocal extends ThreadLocal {
        private TapeWriter owner;

        private HeapBufferLocal() {
            owner = TapeWriter.this;
        }

        @Override
        protected final Object initialValue() {
            return newEncoder();
        }

        private TapeEncoder newEncoder(){
            ByteBuffer buffer = java.nio.ByteBuffer.allocate(
                    owner.bufferSize
            );
            return new TapeEncoder(buffer);
        }

    }
}
