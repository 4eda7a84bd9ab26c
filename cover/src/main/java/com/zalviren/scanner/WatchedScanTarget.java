package com.zalviren.scanner;

import com.sun.nio.file.SensitivityWatchEventModifier;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A scan target that maintains the state of a registered watch key for any relevant updates.
 *
 */
public final class WatchedScanTarget extends ScanTarget {
    private WatchKey watchKey;
    /**
     * containsTarget and removeTarget match on a target's whole scan state, not only its path.
     */
    private Set<PathScanTarget> targets = new HashSet<>();

    /**
     * Create a watched scan target for the specified directory.
     *
     * @param path directory to watch
     * @param watchService that provides the watch key
     * @throws IOException if the path registration fails
     */
    public WatchedScanTarget(Path path, WatchService watchService) throws IOException {
        super(path);
        WatchEvent.Kind<?>[] kinds = {
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE,
                StandardWatchEventKinds.ENTRY_MODIFY
        };
        // Watches create, delete and modify with the JDK-specific HIGH sensitivity modifier. If
        // registration fails the constructor throws and no key is kept.
        watchKey = this.path.register(watchService, kinds, SensitivityWatchEventModifier.HIGH);
    }

    public final void addTarget(PathScanTarget scanTarget) {
        targets.add(scanTarget);
    }

    public final boolean containsTarget(PathScanTarget scanTarget) {
        return targets.contains(scanTarget);
    }

    public final Set<PathScanTarget> getTargets() {
        // Read-only, but it reflects later additions and removals.
        return Collections.unmodifiableSet(targets);
    }

    public final Set<PathScanTarget> targetsUnder(Path path) {
        // The argument is made absolute to match the stored absolute paths. Path.startsWith
        // compares whole name elements, so /a/b matches /a/b and /a/b/c but not /a/bc.
        return targets.stream()
                .filter(target -> target.getPath().startsWith(path.toAbsolutePath()))
                .collect(Collectors.toSet());
    }

    public final void removeTarget(PathScanTarget scanTarget) {
        targets.remove(scanTarget);
    }

    public final WatchKey getWatchKey() {
        return watchKey;
    }

    /**
     * Does this watched target hold any scan state or targets?
     *
     * @return true if there is pending data
     */
    public final boolean hasPendingWork() {
        // Any scan flag, entry or child target counts as pending work.
        return scanned || complete || !entries.isEmpty() || !targets.isEmpty();
    }

    /**
     * Check if the entry relative to {@link #getPath()} is covered by what has already been scanned.
     *
     * @param entry to check its presence in the scanned paths.
     * @return true if the entry was already scanned.
     */
    public final boolean isEntryScanned(String entry) {
        // A .class entry counts after any recursive scan. A .jar or .jmod counts once the
        // directory is complete or the entry was added by name. Any other suffix never counts.
        if (entry.endsWith(".class") && scanned) {
            return true;
        }
        if (entry.endsWith(".jar") || entry.endsWith(".jmod")) {
            if (complete || entries.contains(entry)) {
                return true;
            }
        }
        return false;
    }

    public final boolean needsRescan() {
        // A recursive scan forces a rescan only when it was rooted at this target's own path.
        return complete || !entries.isEmpty()
                || (scanned && mode.getPath().equals(path));
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        if (!super.equals(other)) {
            return false;
        }
        WatchedScanTarget that = (WatchedScanTarget) other;
        // Adds the watch key and child targets to the inherited comparison; children compare by
        // their own equals.
        return Objects.equals(watchKey, that.watchKey)
                && Objects.equals(targets, that.targets);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(super.hashCode(), watchKey, targets);
    }
}
