package com.zalviren.cover.ris.runtime;

import com.zalviren.cover.ris.runtime.trace.tape.TapeWriter;

/**
 * Represents an active recording session.
 *
 * <p>Implements {@link AutoCloseable} for use with try-with-resources. Closing the session closes
 * its recorder.
 */
public final class RecordingSession implements AutoCloseable {
  private final Object owner;
  private final TapeWriter recorder;
  private final RuntimeStats listener;

  /**
   * Creates a recording session that will append to the given {@code recorder}.
   *
   * @param recorder recorder the session will record to.
   * @param owner object this recording session belongs to.
   * @param listener agent statistics manager object.
   */
  public RecordingSession(TapeWriter recorder, Object owner, RuntimeStats listener) {
    this.recorder = recorder;
    this.listener = listener;
    this.owner = owner;
  }

  /** Closes the recorder of this session. */
  @Override
  public final void close() {
    // Only the recorder is released; owner and listener are not touched. Try-with-resources calls
    // this when the block exits, including when it exits by an exception.
    this.recorder.close();
  }
}
