package com.zalviren.cover.ris.runtime.trace.tape;

import com.zalviren.cover.ris.runtime.recording.RecordingFile;
import com.zalviren.shaded.cover.ris.runtime.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Writes the encoded buffers of all threads into a tape file. */
public final class TapeWriter implements AutoCloseable {

  /** Thread-local to manage the current <code>TapeEncoder</code> per thread. */
  private ThreadLocal<TapeEncoder> localEncoder = new DirectEncoderLocal();

  /** Collected encoders. All buffers in these should report as <code>.isDirect()</code> */
  private final List<TapeEncoder> encoders = new ArrayList<>();

  private final RecordingFile file;
  private boolean closed;

  private final Object lock;
  private final boolean writeThrough;
  private final int bufferSize;

  /**
   * Create a TapeWriter at the given path. If `writeThrough` is `true`, the contents of each
   * encoder's buffer are written to the file when the buffer is recycled.
   */
  private TapeWriter(Path path, boolean writeThrough, int bufferSize) throws IOException {
    this.file = new RecordingFile(path);
    this.closed = false;
    this.lock = new Object();
    this.writeThrough = writeThrough;
    this.bufferSize = 131072;
  }

  /**
   * The direct flag becomes writeThrough.
   */
  public TapeWriter(Path path, boolean direct) throws IOException {
    this(path, direct, 131072);
  }

  @Override
  public final void close() {

    // Threads asking for an encoder after this get heap buffers that are never added to encoders,
    // so their records are not written.
    synchronized (lock) {
      // A second close is a no-op.
      if (closed) {
        Log.trace("'%s': already closed, ignoring request to close", file.getPath());
        return;
      } else {
        localEncoder = new HeapEncoderLocal();
      }
    }

    // Unless another close got here first, closed is still false, so recycle writes each
    // registered buffer before the file is closed.
    synchronized (lock) {
      if (closed) {
        return;
      }
      for (TapeEncoder encoder : encoders) {
        recycle(encoder.buffer);
      }
      file.close();
      this.closed = true;
    }
  }

  /**
   * Marks the buffer as no longer used. If writeThrough, flush its full contents to file, under
   * lock.
   *
   * @param buffer NOT NECESSARILY DIRECT
   */
  private void recycle(ByteBuffer buffer) {
    // Without writeThrough the contents are discarded on clear.
    if (writeThrough) {
      synchronized (lock) {
        if (!closed) {
          flushBuffer(buffer);
        }
      }
    }
    buffer.clear();
  }

  /**
   * Write <code>buffer</code>'s contents to <code>file</code>. This does no locking.
   *
   * @param buffer NOT NECESSARILY DIRECT
   */
  private void flushBuffer(ByteBuffer buffer) {
    // Flip limits reading to the bytes written so far.
    buffer.flip();

    long thread = Thread.currentThread().getId();
    int thisSize = buffer.remaining();
    long currSize = file.queryPosition();
    Log.trace(
        "tape: thread %d flushing buffer %08x, %d bytes, into file offsets %08x-%08x",
        thread, System.identityHashCode(buffer), thisSize, currSize, currSize + thisSize - 1);

    file.write(buffer);

    long expectedSize = currSize + thisSize;
    long actualSize = file.queryPosition();
    // A mismatch means another write moved the file between the query and this write. It is only
    // logged.
    if (actualSize != expectedSize) {
      Log.warn(
          "unsynchronized buffer writing, file size is %08x, expected %08x",
          actualSize, expectedSize);
    }
  }

  private final class HeapEncoderLocal extends ThreadLocal {

    /** The owner of this local. */
    private TapeWriter owner;

    private HeapEncoderLocal() {
      this.owner = TapeWriter.this;
    }

    @Override
    protected final Object initialValue() {
      return new TapeEncoder(ByteBuffer.allocate(owner.bufferSize));
    }
  }

  private final class DirectEncoderLocal extends ThreadLocal {

    /** The owner of this local. */
    private TapeWriter owner;

    private DirectEncoderLocal() {
      super();
      this.owner = TapeWriter.this;
    }

    /**
     * A thread's first access allocates a direct buffer and registers it under the lock, so close
     * can flush it.
     */
    private TapeEncoder newEncoder() {
      ByteBuffer result = ByteBuffer.allocateDirect(owner.bufferSize);
      TapeEncoder encoder = new TapeEncoder(result);
      synchronized (owner.lock) {
        owner.encoders.add(encoder);
      }
      return encoder;
    }

    @Override
    protected final Object initialValue() {
      return newEncoder();
    }
  }
}
