/*
 * Decodes the members file written by MembersWriter into MethodId values, one record per next()
 * call. Each record is an int id, a kind byte indexing MethodKind's constants, three UTF-8 strings
 * each prefixed by an int byte length, and a static flag byte. Every string is decoded through one
 * 64 KiB array shared by all calls on this reader.
 */
package com.zalviren.cover.ris.runtime.recording;

import com.zalviren.cover.ris.runtime.MethodId;
import com.zalviren.cover.ris.runtime.MethodKind;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

public final class MembersReader extends MappedFile implements Iterable<MethodId> {

    private static final MethodKind[] KINDS = MethodKind.values();

    private final byte[] stringBuffer = new byte[65536];

    MembersReader(final File file) throws IOException {
        super(file);
    }

    private String readString() {
        final int size = buffer.getInt();
        // Lengths above 65536 bytes are rejected before copying; readMember replaces this
        // exception with its own format error.
        if (size > stringBuffer.length) {
            throw new RuntimeException("String too long!");
        }

        buffer.get(stringBuffer, 0, size);
        return new String(stringBuffer, 0, size, StandardCharsets.UTF_8);
    }

    private MethodId readMember() {
        try {
            final int id = buffer.getInt();
            // The byte is the ordinal MembersWriter stored, so it only maps back correctly while
            // MethodKind keeps the same constant order.
            final MethodKind kind = KINDS[buffer.get()];
            // Internal names become dotted names, so a/b/C is returned as a.b.C.
            final String className = readString().replace('/', '.');
            final String methodName = readString();
            final String returnType = readString();

            final boolean isStatic = buffer.get() != 0;

            return new MethodId(id, kind, className, methodName, returnType, isStatic);
        } catch (Exception e) {
            throw new RuntimeException("Invalid file format");
        }
    }

    @Override
    public final Iterator<MethodId> iterator() {
        return new Iterator<MethodId>() {
            @Override
            public final boolean hasNext() {
                return buffer.hasRemaining();
            }

            @Override
            public final MethodId next() {
                return readMember();
            }
        };
    }
}
