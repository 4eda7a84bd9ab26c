package com.zalviren.scanner;

import com.zalviren.cover.config.WatchConfiguration;
import com.zalviren.cover.logging.LoggerFactory;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;

/**
 * A path to scan together with the state of its scans.
 */
public abstract class ScanTarget {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScanTarget.class);

    protected Path path;
    /**
     * A recursive location sets scanned and mode together; a directory location sets complete; a
     * file location adds to entries.
     */
    protected boolean scanned;
    protected boolean complete;
    protected Set<String> entries = new HashSet<>();
    protected WatchConfiguration.RecursiveLocation mode;

    /**
     * Save the path.
     * @param path of this scan target, stored as an absolute path.
     */
    protected ScanTarget(Path path) {
        // Stored absolute so that equality, hashing and the startsWith checks in WatchedScanTarget
        // compare the same form, however the caller wrote the path.
        this.path = path.toAbsolutePath();
    }

    public final Path getPath() {
        return path;
    }

    public final boolean isScanned() {
        return scanned;
    }

    public final boolean isComplete() {
        return complete;
    }

    private void addEntry(String path) {
        entries.add(path);
    }

    /**
     * Returns the set itself, so caller changes alter this target's equality and hash.
     */
    public final Set<String> getEntries() {
        return entries;
    }

    public final WatchConfiguration.RecursiveLocation getMode() {
        return mode;
    }

    /**
     * Copy properties from the specified scan target object to this one.
     *
     * @param scanTarget which contains the values to be transferred.
     */
    public final void copyFrom(ScanTarget scanTarget) {
        // Entries are merged into the existing set, not replaced; the other fields are
        // overwritten.
        scanned = scanTarget.scanned;
        complete = scanTarget.complete;
        for (String entry : scanTarget.entries) {
            addEntry(entry);
        }
        mode = scanTarget.mode;
    }

    /**
     * Apply the given watch location to this target.
     *
     * @param location from which to receive update
     */
    public final void apply(WatchConfiguration.Location location) {
        // Any location that is neither a directory nor a file is cast to RecursiveLocation;
        // another subtype throws ClassCastException.
        if (location instanceof WatchConfiguration.DirectoryLocation) {
            complete = true;
        } else if (location instanceof WatchConfiguration.FileLocation) {
            addEntry(((WatchConfiguration.FileLocation) location).getEntry());
        } else {
            scanned = true;
            mode = (WatchConfiguration.RecursiveLocation) location;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        ScanTarget that = (ScanTarget) other;
        // Equality and hash cover every mutable field, so a target must not change while held in a
        // hash set.
        return scanned == that.scanned && complete == that.complete
                && Objects.equals(path, that.path) && Objects.equals(entries, that.entries)
                && Objects.equals(mode, that.mode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, scanned, complete, entries, mode);
    }
}
