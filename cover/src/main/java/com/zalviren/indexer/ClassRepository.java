package com.zalviren.indexer;

import com.zalviren.classmodel.ClassInfo;
import com.zalviren.codec.Index;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/** Read access to the class index that a {@link DirectoryWatcher} keeps in a directory. */
public class ClassRepository implements AutoCloseable {
  private final Index index;

  public ClassRepository(File indexFolder) {
    this.index = Index.openReadOnly(indexFolder);
  }

  public final Index getIndex() {
    return index;
  }

  /** Whether the index has a supported format and holds classes. */
  public final boolean isReady() {
    return index.query(store -> store.isVersionInRange() && store.hasClassInfo());
  }

  /** The indexed information of the class (binary name), or null if it is not indexed. */
  public final ClassInfo getClassInfo(String className) {
    return index.query(store -> store.getClassInfo(className));
  }

  @Override
  public void close() {
    try {
      index.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
