/*
 * Base for the recording-file readers: it maps a whole file read-only into memory once, at
 * construction, and exposes the mapping to subclasses as `buffer`. Subclasses read records
 * straight from that buffer by advancing its position.
 */
package com.zalviren.cover.ris.runtime.recording;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public abstract class MappedFile implements AutoCloseable {

    private File file;
    protected MappedByteBuffer buffer;

    public MappedFile(final File fileName) throws IOException {
        final RandomAccessFile randomAccessFile = new RandomAccessFile(fileName, "r");
        try {
            final FileChannel fileChannel = randomAccessFile.getChannel();

            this.file = fileName;
            // The mapping covers the size at open time; bytes appended to the file later are not
            // visible.
            this.buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());

            // The mapping stays valid after its channel is closed, so both handles are released
            // right away.
            fileChannel.close();
        } finally {
            randomAccessFile.close();
        }
    }

    @Override
    public void close() {
        // A mapped buffer is unmapped only when it is garbage collected, so close drops the
        // reference and requests a collection.
        buffer = null;
        System.gc();
    }
}
