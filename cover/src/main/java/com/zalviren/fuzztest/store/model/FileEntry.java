package com.zalviren.fuzztest.store.model;

import java.util.Set;

/**
 * What the index recorded for one indexed file: its checksum and the classes it held. A single
 * class file records checksum -1.
 */
public final class FileEntry {
  public final long checksum;
  public final Set<String> classNames;

  public FileEntry(long checksum, Set<String> classNames) {
    this.checksum = checksum;
    this.classNames = classNames;
  }
}
