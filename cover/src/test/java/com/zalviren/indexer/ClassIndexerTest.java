package com.zalviren.indexer;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassIndexerTest {

  @Test
  void withUpdaterOrThrowRethrowsTheUpdatersCheckedException(@TempDir File dir) {
    try (ClassIndexer indexer = new ClassIndexer(dir)) {
      assertThrows(IOException.class, () -> indexer.withUpdaterOrThrow(updater -> {
        throw new IOException("unreadable");
      }));
    }
  }
}
