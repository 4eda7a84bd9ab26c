/*
 * Keeps one Xodus environment per directory and access mode, and counts acquisitions so that the
 * environment closes only when the last holder calls close. Reads go through query, which wraps a
 * read-only transaction in a ReadTransaction. Writes go through executeExclusive, which wraps an
 * exclusive transaction in a WriteTransaction. Both open the same "index" store. Each record's key
 * comes from toKey, built from a KeyKind and a name, and each value is encoded by a Codec. Opening
 * read-write also checks the stored format version and writes or rebuilds it through
 * reindexIfNeeded.
 */
package com.zalviren.codec;

import static com.zalviren.codec.KeyKind.KEY_ADMINISTRATIVE;
import static com.zalviren.codec.KeyKind.KEY_CHILD_DATA;
import static com.zalviren.codec.KeyKind.KEY_FACTORY_DATA;
import static com.zalviren.codec.KeyKind.KEY_FILE_CONTENTS;
import static com.zalviren.codec.KeyKind.KEY_LOCAL_DATA;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.fuzztest.store.model.FileEntry;
import com.zalviren.codec.ByteIterables.ByteInput;
import com.zalviren.codec.ByteIterables.ByteOutput;
import com.zalviren.classmodel.ClassInfo;
import com.zalviren.index.key.StoreKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import jetbrains.exodus.ByteIterable;
import jetbrains.exodus.ExodusException;
import jetbrains.exodus.env.Cursor;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.EnvironmentClosedException;
import jetbrains.exodus.env.EnvironmentConfig;
import jetbrains.exodus.env.Environments;
import jetbrains.exodus.env.Store;
import jetbrains.exodus.env.StoreConfig;
import jetbrains.exodus.env.Transaction;

import org.slf4j.Logger;

/**
 * Index backed by a Xodus environment. Instances are shared per directory and access mode, and
 * reference counted.
 */
class XodusIndex extends Index {
  private static final Logger logger = LoggerFactory.getLogger(XodusIndex.class);

  /**
   * Read-only and read-write instances of one directory are kept apart and each owns its own
   * environment. Both maps are guarded by the class monitor that the static synchronized acquire
   * methods and close share.
   */
  private static final Map<File, XodusIndex> readWriteInstances = new HashMap<>();
  private static final Map<File, XodusIndex> readOnlyInstances = new HashMap<>();

  private final Environment environment;
  /**
   * A new instance starts at 0 and is raised to 1 by the compute call that created it. For
   * example, two acquisitions and one close leave 1, so the environment stays open.
   */
  private int refCount = 0; // protected by synchronized on XodusIndex.class

  private final File directory;

  static synchronized XodusIndex acquireReadOnly(File directory) {
    // On first use the constructor runs inside compute. If it throws, the exception propagates and
    // no mapping is added, so the next call tries again.
    return readOnlyInstances.compute(
        directory, (k, existing) -> {
          if (existing == null) {
            existing = new XodusIndex(directory, true);
          }
          existing.refCount++;
          return existing;
        });
  }

  static synchronized XodusIndex acquireReadWrite(File directory) {
    return readWriteInstances.compute(
        directory, (k, existing) -> {
          if (existing == null) {
            existing = new XodusIndex(directory, false);
          }
          existing.refCount++;
          return existing;
        });
  }

  /**
   * Open or create an index at the given location.
   *
   * @param directory Directory holding the index database; created if missing.
   */
  private XodusIndex(File directory, boolean readOnly) {
    // A path that exists but is not a directory is rejected. A missing path is created together
    // with its parents, and the constructor fails if mkdirs reports false.
    if (directory.exists()) {
      if (!directory.isDirectory()) {
        throw new IllegalArgumentException(directory + " is not a directory!");
      }
    } else {
      if (!directory.mkdirs()) {
        throw new RuntimeException("Could not create directory " + directory + "!");
      }
    }
    this.directory = directory;

    // The environment follows the access mode. It uses a lock timeout of 0, forced close and no
    // management beans.
    EnvironmentConfig config = new EnvironmentConfig() //
        .setEnvIsReadonly(readOnly) //
        .setEnvFailFastInReadonly(true) //
        .setLogLockTimeout(0L) //
        .setEnvCloseForcedly(true) //
        .setManagementEnabled(false);

    // Both modes use the 5% memory setting. Read-only mode also gets the watching reader/writer
    // provider and a log cache that is not shared.
    config.setMemoryUsagePercentage(5);
    if (readOnly) {
      config
          .setLogDataReaderWriterProvider(
              "jetbrains.exodus.io.WatchingFileDataReaderWriterProvider")
          .setLogCacheShared(false)
          .setMemoryUsagePercentage(5);
    }
    this.environment = Environments.newInstance(directory, config);

    // This must come after the environment is assigned, because reindexIfNeeded runs through
    // executeExclusive on it.
    if (!readOnly) {
      // Initialise or convert the index format; only possible when opened read-write.
      reindexIfNeeded();
    }

    String size;
    try {
      size = Long.toString(size());
    } catch (Throwable t) {
      size = "?";
    }
  }

  /** Get the number of entries in the index store. */
  @Override
  public final long size() {
    // The count runs in its own transaction. USE_EXISTING requires the "index" store to exist
    // already, so the call can throw on an environment where it was never created.
    return this.environment.computeInTransaction(
            tx ->
                this.environment.openStore("index", StoreConfig.USE_EXISTING, tx).count(tx));
  }

  @Override
  public void close() {
    // The decrement uses the same monitor as the acquire methods, so no acquire can hand out this
    // instance while the count is being checked.
    synchronized (XodusIndex.class) {
      this.refCount -= 1;
      if (this.refCount > 0) {
        return;
      }
      if (logger.isDebugEnabled()) {
        try {
          size();
        } catch (ExodusException e) {
          // size is not available
        }
      }
      // The finally block runs even when the environment was already closed. The two-argument
      // remove only drops the mapping if it still points to this instance.
      try {
        this.environment.close();
      } catch (EnvironmentClosedException e) {
        // already closed
        return;
      } finally {
        readWriteInstances.remove(this.directory, this);
        readOnlyInstances.remove(this.directory, this);
      }
    }
  }

  /**
   * A view over one Xodus transaction. It is usable only while the query or executeExclusive
   * callback that created it runs.
   */
  public class ReadTransaction implements ReadableStore {
    protected final Transaction transaction;
    protected final Store store;

    public ReadTransaction(Transaction transaction) {
      this.transaction = transaction;
      // Without duplicates, each key holds at most one value, and put replaces the earlier value.
      this.store =
          XodusIndex.this.environment.openStore(
              "index", StoreConfig.WITHOUT_DUPLICATES_WITH_PREFIXING, transaction);
    }

    private void visitFileContents(FileContentsVisitor visitor) {
      // The key for KEY_FILE_CONTENTS with an empty name acts as a prefix. getSearchKeyRange
      // places the cursor on the first key at or after it. The loop then runs until the store ends
      // or the handler returns false.
      final ByteIterable prefix = toKey(KEY_FILE_CONTENTS, "");
      final BiFunction<ByteSource, ByteSource, Boolean> handleKey =
          (k, v) -> Codecs.handleFileContents(visitor, k, v);

      try (final Cursor cursor = this.store.openCursor(this.transaction)) {
        final ByteIterable keyRange = cursor.getSearchKeyRange(prefix);
        if (keyRange != null) {
          do {
            boolean continueVisiting =
                handleKey.apply(new ByteInput(cursor.getKey()), new ByteInput(cursor.getValue()));
            if (!continueVisiting) {
              return;
            }
          } while (cursor.getNext());
        }
      }
    }

    @Override
    public final boolean isEmpty() {
      return this.store.count(this.transaction) == 0L;
    }

    /**
     * Pass every record of the store to a flag callback.
     *
     * @return Whether the callback was run for any record.
     */
    @Override
    public boolean hasClassInfo() {
      // On a new cursor, the first getNext moves to the first record, so every record passes
      // through handleRecord.
      try (final Cursor cursor = this.store.openCursor(this.transaction)) {
        final Flag flag = new Flag();
        while (cursor.getNext()) {
          Codecs.handleRecord(
              flag, new ByteInput(cursor.getKey()), new ByteInput(cursor.getValue()));
        }
        return flag.found;
      }
    }

    /** Fetch the content for the given key. */
    private <T> T read(KeyKind kind, String key, Codec<T> entity, Supplier<T> empty) {
      // An absent key yields the supplier's value, for example null or a new empty HashSet. A
      // present key is decoded from a ByteInput over the stored bytes.
      final ByteIterable bytes = this.store.get(this.transaction, toKey(kind, key));
      if (bytes == null) {
        return empty.get();
      } else {
        return entity.read(new ByteInput(bytes));
      }
    }

    @Override
    public final int getVersion() {
      ByteIterable bytes =
          this.store.get(this.transaction, XodusIndex.toKey(KEY_ADMINISTRATIVE, "version"));
      if (bytes == null) {
        // A missing version reads as 0. writeVersion stores it as a four-byte int.
        return 0;
      } else {
        // writeVersion stores 6 as the big-endian bytes 00 00 00 06, and readInt turns them back
        // into 6.
        return new ByteInput(bytes).readInt();
      }
    }

    @Override
    public final FileEntry getFileEntry(String key) {
      return this.read(KeyKind.KEY_FILE_CONTENTS, key, Codecs.FILE_ENTRY_CODEC, () -> null);
    }

    @Override
    public final ClassInfo getClassInfo(String key) {
      return this.read(KEY_LOCAL_DATA, key, Codecs.CLASS_INFO_CODEC, () -> null);
    }

    @Override
    public final Collection<String> getChildren(String key) {
      if (Object.class.getName().equals(key)) {
        // java.lang.Object is answered with an empty collection
        return new HashSet<>();
      }
      return this.read(KEY_CHILD_DATA, key, Codecs.STRING_SET_CODEC, HashSet::new);
    }

    @Override
    public final Set<String> getFactories(String className) {
      return this.read(KEY_FACTORY_DATA, className, Codecs.STRING_SET_CODEC, HashSet::new);
    }

    /** Keys stored under the administrative "dubious" entry. */
    @Override
    public final Collection<String> getDubiousClasses() {
      return this.read(
          KEY_ADMINISTRATIVE, "dubious", Codecs.STRING_COLLECTION_CODEC, HashSet::new);
    }

    @Override
    public final List<String> getIndexedFiles() {
      final ArrayList<String> result = new ArrayList<>();
      // Names come back in the store's key order, one for each entry the visitor receives.
      this.visitFileContents((String name, FileEntry contents) -> result.add(name));
      return result;
    }

    @Override
    public final Collection<String> getSpringConfigurations() {
      return this.read(
          KEY_ADMINISTRATIVE, "springConfigurations", Codecs.STRING_COLLECTION_CODEC, HashSet::new);
    }
  }

  /**
   * The same kind and name always encode to the same bytes, so a get finds what a put stored. An
   * empty name gives the prefix that visitFileContents searches from.
   */
  static ByteIterable toKey(KeyKind k, String key) {
    ByteOutput output = new ByteOutput();
    Codecs.KEY_CODEC.write(new StoreKey(k, key), output);
    return output.toIterable();
  }

  /** Read-write access to the index store within an exclusive transaction. */
  public final class WriteTransaction extends ReadTransaction implements WritableStore {
    /**
     * Counts the writes made since the last successful flush.
     */
    private int pendingWrites = 0;

    public WriteTransaction(Transaction transaction) {
      super(transaction);
    }

    /** Flush the transaction after every 100 writes. */
    private void flushIfNeeded() {
      // Because of the post-increment, calls 1 to 100 return early and the 101st call is the first
      // to flush. If flush returns false, the count keeps rising and every later write tries
      // again.
      if (this.pendingWrites++ < 100) {
        return;
      }
      if (this.transaction.flush()) {
        this.pendingWrites = 0;
      }
    }

    @Override
    public final void writeVersion() {
      ByteOutput output = new ByteOutput();
      // Stored as a four-byte int, which is the format getVersion reads.
      output.writeInt(6);
      this.store.put(
          this.transaction,
          XodusIndex.toKey(KEY_ADMINISTRATIVE, "version"),
          output.toIterable());
      flushIfNeeded();
    }

    @Override
    public final void reset() {
      // Delete every record, then write the version again
      try (Cursor cursor = this.store.openCursor(this.transaction)) {
        // Records are deleted at the cursor as it moves forward. writeVersion runs afterwards, so
        // the store is never left empty and isEmpty reports false on the next open.
        while (cursor.getNext()) {
          cursor.deleteCurrent();
        }
      }
      this.writeVersion();
    }

    /**
     * Encodes the value into memory first, then replaces any existing record under the key.
     */
    private <T> void write(KeyKind kind, String key, T value, Codec<T> entity) {
      ByteOutput output = new ByteOutput();
      entity.write(value, output);
      this.store.put(this.transaction, XodusIndex.toKey(kind, key), output.toIterable());
      flushIfNeeded();
    }

    private void delete(KeyKind kind, String key) {
      this.store.delete(this.transaction, XodusIndex.toKey(kind, key));
      flushIfNeeded();
    }

    @Override
    public final void putFileEntry(String key, FileEntry state) {
      this.write(KEY_FILE_CONTENTS, key, state, Codecs.FILE_ENTRY_CODEC);
    }

    @Override
    public final void putClassInfo(String key, ClassInfo info) {
      this.write(KEY_LOCAL_DATA, key, info, Codecs.CLASS_INFO_CODEC);
    }

    @Override
    public final void removeClassInfo(String key) {
      this.delete(KEY_LOCAL_DATA, key);
    }

    @Override
    public final void putChildren(String key, Collection<String> entries) {
      this.write(KEY_CHILD_DATA, key, entries, Codecs.STRING_COLLECTION_CODEC);
    }

    @Override
    public final void putFactories(String className, Set<String> elements) {
      this.write(KEY_FACTORY_DATA, className, elements, Codecs.STRING_SET_CODEC);
    }

    /**
     * Overwrites the whole "dubious" collection with the given one; getDubiousClasses reads it back.
     */
    @Override
    public final void putDubiousClasses(Collection<String> classNames) {
      this.write(KEY_ADMINISTRATIVE, "dubious", classNames, Codecs.STRING_COLLECTION_CODEC);
    }

    @Override
    public final void removeFileEntry(String key) {
      this.delete(KEY_FILE_CONTENTS, key);
    }

    /**
     * Overwrites the whole "springConfigurations" collection; getSpringConfigurations reads it back.
     */
    @Override
    public final void putSpringConfigurations(Collection<String> classNames) {
      this.write(
          KEY_ADMINISTRATIVE, "springConfigurations", classNames, Codecs.STRING_COLLECTION_CODEC);
    }
  }

  @Override
  public final <R> R query(Function<ReadableStore, R> handler) {
    // The ReadTransaction must not be kept after handler returns, because the transaction it wraps
    // ends with the call.
    return this.environment.computeInReadonlyTransaction(
        tx -> handler.apply(new ReadTransaction(tx)));
  }

  @Override
  public final void executeExclusive(Consumer<WritableStore> handler) {
    // Only one exclusive transaction runs at a time. The handler's writes, including those flushed
    // early by flushIfNeeded, belong to this transaction.
    this.environment.executeInExclusiveTransaction(
        tx -> handler.accept(new WriteTransaction(tx)));
  }
}
