package com.zalviren.indexer;

/** Thrown when a directory watcher is used after it was closed. */
public class WatcherStoppedException extends IllegalStateException {
  public WatcherStoppedException() {
    super("The directory watcher has been stopped.");
  }
}
