/*
 * Write-only wrapper around a FileChannel that truncates the file on open and tracks its own write
 * position. When an operation fails with ClosedByInterruptException, runWithRetry reopens the
 * channel at the tracked position and repeats the operation once, so an interrupted thread can
 * still write. Write, size and position failures are logged, not thrown, and they close the file.
 * write clears the caller's buffer in every case, so callers can refill it from index 0.
 */
package com.zalviren.cover.ris.runtime.recording;

import com.zalviren.cover.ris.runtime.util.IoCallable;
import com.zalviren.shaded.cover.ris.runtime.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

// An AutoCloseable wrapper for a file, that allows us to handle closed-by-interrupt exceptions
public final class RecordingFile implements AutoCloseable {

    private final Path path;
    private FileChannel channel;
    /**
     * Bytes written through this object; it is the reopen offset because the channel's own
     * position is lost when an interrupt closes it.
     */
    private long position;

    public RecordingFile(final Path path) throws IOException {
        Log.trace("'%s': file open for writing", path);

        this.path = path;
        // TRUNCATE_EXISTING is used only on first open; the reopen in runWithRetry omits it so
        // bytes already written are kept.
        this.channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);
        this.position = 0;
    }

    private <T> T runWithRetry(final IoCallable<T> callable) throws IOException {
        boolean interrupted = false;
        try {
            // Only one retry is made: a second ClosedByInterruptException, or any other
            // IOException, propagates to the caller.
            return callable.call();
        } catch (ClosedByInterruptException e) {
            // clear the interrupt flag so the channel can be reopened; it is restored afterwards
            interrupted = Thread.interrupted();
            // Thread.interrupted clears the flag first, since reopening with the flag still set
            // can close the new channel as well.
            this.channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            this.channel.position(position);
            return callable.call();
        } finally {
            if (interrupted) {
                // The interrupt is restored so the calling code still sees that the thread was
                // interrupted.
                Thread.currentThread().interrupt();
            }
        }
    }

    public final int write(final ByteBuffer buffer) {
        boolean error = false;
        int result = 0;
        try {
            result = runWithRetry(() -> {
                final int written = channel.write(buffer);
                // Advancing by the bytes actually written keeps position correct as the offset for
                // a later reopen.
                position += written;
                return written;
            });
        } catch (Exception e) {
            Log.warn("error: '%s': unable to write: %s", path, e.getMessage());
            Log.warn("== begin error ==");
            Log.warnThrowable(e);
            Log.warn("== end error ==");
            error = true;
        }

        // A channel write may take fewer bytes than remain; any leftover is reported and handled
        // like a failure.
        if (buffer.hasRemaining()) {
            Log.warn("'%s': incomplete write, %d bytes not written", path, buffer.remaining());
            error = true;
        }

        if (error) {
            Log.warn("'%s': closing file in order to prevent further corruption", path);
            close();
        }

        // Clearing even after a failure drops any unwritten bytes but leaves the buffer empty and
        // ready for reuse.
        buffer.clear();
        return result;
    }

    public final Path getPath() {
        return path;
    }

    private long fileSize() {
        try {
            return runWithRetry(() -> channel.size());
        } catch (Exception e) {
            Log.log("error: '%s': unable obtain file size", path);
            Log.log("== begin error ==");
            Log.logThrowable(e);
            Log.log("== end error ==");
            this.close();
            // After a failure the file is closed and 0 is returned.
            return 0;
        }
    }

    public final long queryPosition() {
        try {
            return runWithRetry(() -> {
                // Resynchronizes the tracked position with the channel's actual position.
                this.position = channel.position();
                return position;
            });
        } catch (Exception e) {
            Log.log("error: '%s': unable obtain file offset", path);
            Log.log("== begin error ==");
            Log.logThrowable(e);
            Log.log("== end error ==");
            this.close();
            return 0;
        }
    }

    @Override
    public final void close() {
        try {
            final long fileSize = runWithRetry(() -> {
               // The size is read before closing because a closed channel can no longer report it.
               final long size = channel.size();
               channel.close();
               return size;
            });

            Log.trace("'%s': file closed, %d bytes", path, fileSize);
        } catch (Exception e) {
            Log.log("error: '%s': unable to close, ignoring error: %s", path, e.getMessage());
            Log.log("== begin error ==");
            Log.logThrowable(e);
            Log.log("== end error ==");
        }
    }

    @Override
    public final String toString() {
        // Querying the channel here can close the file if the query fails.
        return "[file '" + path + "', offset " + queryPosition() + ", size " + fileSize() + "]";
    }
}
