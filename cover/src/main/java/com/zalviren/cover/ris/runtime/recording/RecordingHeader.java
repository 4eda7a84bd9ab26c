/*
 * Parses the control file of a recording. It checks the minimum length, the TraceWriter.MAGIC
 * bytes and a fixed format-version long, then reads the start and end times and seven int-prefixed
 * strings in the order TraceWriter.close writes them. fail always throws
 * InvalidRecordingException, so parsing stops at the first mismatch. try-with-resources closes the
 * reader whether parsing succeeds or fails.
 */
package com.zalviren.cover.ris.runtime.recording;

import com.zalviren.cover.ris.runtime.exceptions.InvalidRecordingException;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.Date;

public final class RecordingHeader {

    public static final class Header {

        public final long startTime;
        public final long endTime;
        public final String target;
        public final String host;
        public final String vmName;
        public final String vmVendor;
        public final String vmVersion;
        private String classpath;
        public final String workingDirectory;

        Header(final long startTime, final long endTime, final String target, final String host, final String vmName, final String vmVendor,
               final String vmVersion, final String classpath, final String workingDirectory) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.target = target;
            this.host = host;
            this.vmName = vmName;
            this.vmVendor = vmVendor;
            this.vmVersion = vmVersion;
            this.classpath = classpath;
            this.workingDirectory = workingDirectory;
        }

        @Override
        public final String toString() {
            final String format = "Recording made on host '%s', starting at '%s', %.1fs execution time, using '%s (%s)', version '%s', " +
                                  "targeting '%s', %d classpath entries, cwd is '%s'";

            // Entries are counted as separators plus one, so "a:b:c" gives 3 where the separator
            // is ':', and an empty classpath still counts as 1.
            final long classpathEntries = classpath.chars().filter(ch -> ch == File.pathSeparatorChar).count() + 1;
            // endTime minus startTime is taken as milliseconds and shown in seconds, so a 1500 ms
            // run prints as 1.5s.
            return String.format(format, host, new Date(startTime), (endTime - startTime) / 1000.0F, vmName, vmVendor, vmVersion, target, classpathEntries, workingDirectory);
        }
    }

    public static Header read(final Path controlFile) throws InvalidRecordingException, FileNotFoundException {
        try (final BinaryFileReader reader = new BinaryFileReader(controlFile.toFile())) {
            final Path controlPath = reader.getFile().toPath();

            // The magic bytes plus the version long: 4 + 8 = 12 bytes at least. Only this much is
            // checked up front, so later fields that run past the end fail with
            // BufferUnderflowException rather than InvalidRecordingException.
            final int headerSize = TraceWriter.MAGIC.length + Long.BYTES;
            if (reader.size() < headerSize) {
                fail(controlPath, "file too short: %d bytes long but expected at least %d", reader.size(), headerSize);
            }

            final byte[] magicNumber = new byte[TraceWriter.MAGIC.length];
            reader.readBytes(magicNumber);
            // Fails on the first mismatched byte; the message shows both byte sequences as \xNN
            // escapes.
            for (int i = 0; i < magicNumber.length; i++) {
                if (magicNumber[i] != TraceWriter.MAGIC[i]) {
                    fail(controlPath, "this file is not a Cover Replay recording, invalid magic number: expected \"%s\" but found \"%s\"", toHexEscapes(TraceWriter.MAGIC), toHexEscapes(magicNumber));
                }
            }

            // trace format version
            final long traceFormatVersion = reader.readLong();
            // Must equal the constant that TraceWriter.close writes after the magic bytes.
            if (traceFormatVersion != -1725617816541423031L) {
                fail(controlPath, "invalid trace version: trace recorded by a Replay agent incompatible with this version of Cover.");
            }

            final long startTime = reader.readLong();
            final long endTime = reader.readLong();
            // The strings come back in the order they were written; a null value on the writing
            // side is read back as "".
            final String targetClass = reader.readIntString();
            final String host = reader.readIntString();
            final String vmName = reader.readIntString();
            final String vmVendor = reader.readIntString();
            final String vmVersion = reader.readIntString();
            final String classpath = reader.readIntString();
            final String workingDirectory = reader.readIntString();
            return new Header(startTime, endTime, targetClass, host, vmName, vmVendor, vmVersion, classpath, workingDirectory);
        }
    }

    private static void fail(final Path controlFile, final String format, final Object... args) throws InvalidRecordingException {
        final String reason = String.format(format, args);
        throw new InvalidRecordingException(controlFile, reason);
    }

    private static String toHexEscapes(final byte[] bytes) {
        // Each byte becomes four chars, so byte 10 appends "\x0a" and byte -1 appends "\xff",
        // because the formatter prints a negative Byte as its unsigned value.
        final StringBuilder builder = new StringBuilder(bytes.length << 2);
        for (final byte b : bytes) {
            builder.append(String.format("\\x%02x", b));
        }
        return builder.toString();
    }

}
