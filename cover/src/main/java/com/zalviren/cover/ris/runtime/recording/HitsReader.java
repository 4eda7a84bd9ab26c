/*
 * Iterates the hits file, a memory-mapped run of 8-byte records, each an int member id then an int
 * hit count in the layout HitsWriter produces. Every iterator reads from the single shared mapped
 * buffer, so a new iterator continues where the previous one stopped instead of starting again.
 */
package com.zalviren.cover.ris.runtime.recording;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;

public final class HitsReader extends MappedFile implements Iterable<HitsReader.Hit> {

    public static final class Hit {
        public final int memberId;
        public final int hitCount;

        public Hit(final int memberId, final int hitCount) {
            this.memberId = memberId;
            this.hitCount = hitCount;
        }
    }

    HitsReader(final Path fileName) throws IOException {
        super(fileName.toFile());
    }

    @Override
    public final Iterator<Hit> iterator() {
        return new Iterator<Hit>() {
            @Override
            public final boolean hasNext() {
                return buffer.hasRemaining();
            }

            @Override
            public final Hit next() {
                // Assumes whole records; a trailing fragment under 8 bytes makes getInt throw
                // BufferUnderflowException.
                final int memberId = buffer.getInt();
                final int hitCount = buffer.getInt();
                return new Hit(memberId, hitCount);
            }
        };
    }
}
