package com.zalviren.tir.util.file.watch;

import com.zalviren.scanner.PathScanTarget;
import com.zalviren.scanner.WatchedScanTarget;

import java.nio.file.Path;
import java.nio.file.WatchKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The watched directories of a directory watcher, found by path or by watch key. */
public final class MockWhen {

  private final Map<Path, WatchedScanTarget> byPath = new HashMap<>();
  private final Map<WatchKey, WatchedScanTarget> byKey = new HashMap<>();

  public void add(final WatchedScanTarget watch) {
    byPath.put(watch.getPath(), watch);
    byKey.put(watch.getWatchKey(), watch);
  }

  /** The watch of the directory, null if it is not watched. */
  public WatchedScanTarget find(final Path path) {
    return byPath.get(path);
  }

  /** The watch the key belongs to, null if it is not registered. */
  public WatchedScanTarget find(final WatchKey key) {
    return byKey.get(key);
  }

  /** Drops the watch once no target is left under it, and cancels its key. */
  public void remove(final WatchedScanTarget watch) {
    if (watch.getTargets().isEmpty()) {
      drop(watch);
    }
  }

  /**
   * The targets of the watch and of every watch below its directory, all of which are dropped:
   * the directory is gone, so their keys are no longer valid.
   */
  public Set<PathScanTarget> collectTargets(final WatchedScanTarget watch) {
    final Set<PathScanTarget> targets = new LinkedHashSet<>();
    final List<WatchedScanTarget> below = new ArrayList<>();
    for (final WatchedScanTarget candidate : byPath.values()) {
      if (candidate.getPath().startsWith(watch.getPath())) {
        below.add(candidate);
      }
    }
    for (final WatchedScanTarget candidate : below) {
      targets.addAll(candidate.getTargets());
      drop(candidate);
    }
    return targets;
  }

  public void clear() {
    byPath.clear();
    byKey.clear();
  }

  private void drop(final WatchedScanTarget watch) {
    byPath.remove(watch.getPath());
    byKey.remove(watch.getWatchKey());
    watch.getWatchKey().cancel();
  }
}
