package com.zalviren.codec;

import java.io.File;
import java.util.function.Consumer;

import org.slf4j.Logger;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.indexer.IndexAccess;

/** Base class of the index store; instances are obtained through the static factories. */
public abstract class Index implements IndexAccess {
  private static final Logger logger = LoggerFactory.getLogger(Index.class);

  /**
   * Instances are shared per file and reference counted. Every open must be matched by one close.
   */
  public static Index openReadOnly(File file) {
    return XodusIndex.acquireReadOnly(file);
  }

  public static Index openReadWrite(File file) {
    return XodusIndex.acquireReadWrite(file);
  }

  /**
   * Writes the format version into an empty index, and discards and rebuilds an index whose
   * version is not supported.
   */
  protected final void reindexIfNeeded() {
    // The exclusive transaction keeps other writers from interleaving with the check and rewrite.
    executeExclusive(
        tx -> {
          // isEmpty is true when the store holds no records, and writeVersion then only writes the
          // current version.
          if (tx.isEmpty()) {
            tx.writeVersion();
          } else {
            // When the version is out of range, reset deletes every record and writes the version
            // again.
            if (!tx.isVersionInRange()) {
              logger.info(
                  "Converting index to a supported format and re-indexing; this may take some time.");
              tx.reset();
            }
          }
        });
  }

  /** Number of entries in the index store. */
  public abstract long size();

  public abstract void executeExclusive(final Consumer<WritableStore> e);

  /** Callback that records that it has been run. */
  public static final class Flag extends AbstractCallback {
    protected boolean found = false;

    protected Flag() {}

    @Override
    public final void run() {
      found = true;
    }
  }
}
