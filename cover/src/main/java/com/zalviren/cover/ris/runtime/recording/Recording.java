/*
 * Identifies one recording by its directory and resolves the fixed file names inside it: members,
 * tape, hits and control. The open methods build the writer or reader for each file, and
 * readHeader decodes the control file through RecordingHeader. Equality, hashing, ordering and
 * toString all come from the directory path, so recordings sort by path.
 */
package com.zalviren.cover.ris.runtime.recording;

import com.zalviren.cover.ris.runtime.AgentConfig;
import com.zalviren.cover.ris.runtime.exceptions.InvalidRecordingException;
import com.zalviren.cover.ris.runtime.trace.tape.TapeFileReader;
import com.zalviren.cover.ris.runtime.trace.tape.TapeVisitor;
import com.zalviren.cover.ris.runtime.trace.tape.TapeWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;

public class Recording implements Comparable {

    private final Path directory;

    public Recording(final Path directory) {
        // getFileName returns null for a root such as "/", which has no name element, so such
        // paths are rejected.
        if (directory.getFileName() == null) {
            throw new IllegalArgumentException("Filename not found. Root directories are not permitted.");
        }
        this.directory = directory;
    }

    public final Path getDirectory() {
        return directory;
    }

    public final Path getTapePath() {
        return directory.resolve("tape");
    }

    public final Path getHitsPath() {
        return directory.resolve("hits");
    }

    public final Path getControlPath() {
        return directory.resolve("control");
    }

    public final MembersWriter openMembersWriter() throws IOException {
        final Path membersPath = directory.resolve("members");
        // MembersWriter opens the file through RecordingFile, which creates it or truncates an
        // existing one.
        return new MembersWriter(membersPath);
    }

    public final TapeWriter openTapeWriter() throws IOException {
        final Path tapePath = directory.resolve("tape");
        // The tape writer receives the agent's saveTrace setting.
        return new TapeWriter(tapePath, AgentConfig.saveTrace);
    }

    /**
     * Returns a reader over the tape file.
     */
    public final TapeFileReader openTapeReader(final TapeVisitor visitor) throws FileNotFoundException {
        return new TapeFileReader(getTapePath().toFile(), visitor);
    }

    public final MembersReader openMembersReader() throws IOException {
        // Opening maps the file read-only, so a missing members file fails here rather than on the
        // first read.
        return new MembersReader(directory.resolve("members").toFile());
    }

    public final RecordingHeader.Header readHeader() throws InvalidRecordingException, FileNotFoundException {
        // The header is read from the control file, which TraceWriter writes when it is closed.
        return RecordingHeader.read(getControlPath());
    }

    public final HitsReader openHitsReader() throws IOException {
        return new HitsReader(getHitsPath());
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof Recording)) {
            return false;
        }
        return directory.equals(((Recording) obj).directory);
    }

    @Override
    public int hashCode() {
        return directory.hashCode();
    }

    @Override
    public String toString() {
        return directory.toString();
    }

    @Override
    public int compareTo(final Object o) {
        // Comparing with anything other than a Recording throws ClassCastException.
        final Recording other = (Recording) o;
        return directory.compareTo(other.directory);
    }
}
