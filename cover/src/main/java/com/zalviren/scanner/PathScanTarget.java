package com.zalviren.scanner;

import java.nio.file.Path;

/**
 * A target scan to be run, without a watch key.
 *
 */
public final class PathScanTarget extends ScanTarget {
    /**
     * Adds no state, yet it never equals another ScanTarget subclass, because equals compares
     * runtime classes.
     */
    public PathScanTarget(Path path) {
        super(path);
    }
}
