package com.zalviren.codec;

import com.zalviren.fuzztest.store.model.FileEntry;

/** Receives the entries stored under the file-contents key kind. */
public interface FileContentsVisitor {
  /**
   * Called for a stored entry.
   *
   * @param key Key of the entry.
   * @param contents Stored contents of the entry.
   */
  void visitFileContents(final String key, final FileEntry contents);
}
