package com.zalviren.indexer;

import com.zalviren.cover.common.ClassFilter;
import com.zalviren.cover.commons.adt.MultiMap;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.fuzztest.store.model.FileEntry;
import com.zalviren.classmodel.ClassAnalyzer;
import com.zalviren.classmodel.ClassInfo;
import com.zalviren.codec.Index;
import com.zalviren.codec.WritableStore;
import com.zalviren.scanner.ScanEvent;
import com.zalviren.testability.IndexCursor;
import com.zalviren.testability.TestabilityAnalyzer;
import com.zalviren.indexer.util.AsmUtils;
import com.zalviren.indexer.util.ClassFiles;
import com.zalviren.indexer.util.UncheckedThrowable;
import com.zalviren.naming.NameConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import lombok.SneakyThrows;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.slf4j.Logger;

/**
 * ClassIndexer object allows to cache class information in the index, report
 * class information for queries and allows to update the index for dependencies.
 */
public class ClassIndexer implements AutoCloseable {
  private static final Logger LOG = LoggerFactory.getLogger(ClassIndexer.class);
  private final Index index;

  /**
   * Per-session class dependency graph updater
   */
  public final class IndexUpdater {
    private final WritableStore store;
    private boolean deferRemoval;
    private final Set<String> visited = new HashSet<>();
    /**
     * The enclosing indexer; it holds the listeners notified during removal and indexing.
     */
    private ClassIndexer owner = ClassIndexer.this;

    /**
     * Make a session updater working with a specific store
     * @param store Instace of the local index
     */
    private IndexUpdater(WritableStore store) {
      this.store = store;
    }

    /**
     * Enables/disables deferred class removal.
     * @param defer true if the removal should be deferred
     */
    public final void setDeferRemoval(boolean defer) {
      this.deferRemoval = defer;
    }

    public final ClassIndexer getOwner() {
      return owner;
    }

    /**
     * Adds class name to the reverse dependency index
     * @param child Child class name
     * @param parent Parent class name
     */
    private void addReverseDependency(String child, String parent) {
      // Written back only when the child is new, so repeated calls leave a single entry.
      Collection<String> refs = store.getChildren(parent);

      if (!refs.contains(child)) {
        refs.add(child);
        store.putChildren(parent, refs);
      }
    }

    /**
     * Adds class name to the root class index
     * @param className Fully qualified class name
     */
    private void addRootName(String className) {
      Collection<String> set = this.store.getSpringConfigurations();

      // The store is updated only when the name was not already present.
      if (set.add(className)) {
        this.store.putSpringConfigurations(set);
      }
    }

    /**
     * Removes fully-qualified class name from the root list, if it exists.
     * @param className Class name to remove
     */
    private void removeRootName(String className) {
      Collection<String> set = this.store.getSpringConfigurations();

      // The store is rewritten only when the name was actually there.
      if (set.remove(className)) {
        this.store.putSpringConfigurations(set);
      }
    }

    /**
     * Removes class info with dependencies.
     * @param className Fully-qualified class name
     */
    private void removeClass(String className) {
      // We need to find an entry to delete
      final ClassInfo classInfo = store.getClassInfo(className);
      // An unknown class has nothing to remove, so calling this twice for the same name is
      // harmless.
      if (classInfo == null) {
        return;
      }

      // Listeners hear about every removal, including ones that only lower the reference count.
      this.owner.listeners.forEach(c -> c.removeFrom(className));

      // The refcount is the number of indexed files holding this class, so the entry survives
      // until its last file goes. For example, a class in two jars drops from 2 to 1 and stays.
      if (classInfo.refcount > 1) {
        // Reduce ref-count
        classInfo.refcount--;
        store.putClassInfo(className, classInfo);
        if (!deferRemoval) {
          queueRemoval(className);
        }
        return;
      }

      // Remove root dictionary entry
      store.removeClassInfo(className);

      // Remove inverse dependencies
      for (String name: classInfo.parents) {
        // On interrupt the class entry is already gone; any remaining reverse links and the root
        // name stay as they are.
        if (Thread.currentThread().isInterrupted()) {
          return;
        }
        Collection<String> set = store.getChildren(name);
        if (set.remove(className)) {
          store.putChildren(name, set);
        }
      }

      // Remove spring entry points
      removeRootName(className);
    }

    /**
     * Helper method to schedule class entry removal.
     * @param className Class name to delete
     */
    private void queueRemoval(String className) {
      Collection<String> set = this.store.getDubiousClasses();
      set.add(className);
      this.store.putDubiousClasses(set);
    }

    /**
     * Removes the file entry and the classes it contains.
     * @param file The file used for index entry removal
     */
    public final void removeFile(File file) {
      // Get live file state
      final String path = file.toString();
      // A null state means the path was never indexed or was removed already.
      final FileEntry state = store.getFileEntry(path);
      if (state == null) {
        // File is already removed
        return;
      }

      // Remove file entry
      store.removeFileEntry(path);

      // Remove all sub-entries
      state.classNames.forEach(this::removeClass);
    }

    /**
     * Remove all live index entries that are under specified root path.
     * Correctly handles class dependencies.
     * @param path Path to remove
     */
    public final void removeUnderPath(String path) {
      // Unfortunately we must look at all the entries in order to find out which ones starts with the needed prefix
      for (String key : store.getIndexedFiles()) {
        if (!key.startsWith(path)) {
          continue;
        }
        removeFile(new File(key));
      }
    }

    /**
     * Removes index records that do not refer to existing files
     * @param files Collection of existing files to check
     * against
     */
    public final void removeMissing(Collection<File> files) {
      // Unfortunately we must look at all the entries in order to find out which ones are the valid files
      for (String key : store.getIndexedFiles()) {
        if (Thread.currentThread().isInterrupted()) {
          return;
        }
        final File file = new File(key);
        // Keys were stored as file.toString(), so a File built from the same path string compares
        // equal here.
        if (!files.contains(file)) {
          removeFile(file);
        }
      }
    }

    /**
     * Resets the store
     */
    public final void resetStore() {
      store.reset();
    }

    /**
     * Indexes a Java class in the stream.
     *
     * @param stream Binary class file format
     * @param isUserClass True if user code (not a library)
     * @param oldClasses Set of known old classes
     * @return Binary name of the class.
     */
    private String indexClassStream(final InputStream stream,
                                    final boolean isUserClass,
                                    final Set<String> oldClasses) {
      // Returns the reader together with the checksum of this class's bytes.
      final Pair<ClassReader, Long> readResult = ClassFiles.readClass(stream);
      final ClassReader reader = readResult.first;
      final long checksum = readResult.second;
      final String className = NameConverter.toBinaryName(reader.getClassName());

      // Potentially update some cursors
      this.owner.listeners.forEach(c -> c.scanTo(className));

      // Get the old entry from the index
      final ClassInfo classInfo = this.store.getClassInfo(className);

      // Index the class for the first time
      if (classInfo == null) {
        final String tempName = NameConverter.toBinaryName(reader.getClassName());
        visited.add(tempName);
        final ClassInfo newClassInfo = buildClassInfo(reader, isUserClass, checksum);
        newClassInfo.refcount = 1;
        // Each referenced name gains the qualified names of the methods that reference it, merged
        // into what is already stored.
        buildReferenceMap(tempName, newClassInfo).asMap().forEach(this::mergeReferences);
        this.store.putClassInfo(tempName, newClassInfo);
        // Reverse links are recorded only for classes that pass the filter.
        if (ClassFilter.isIncluded(tempName)) {
          for (String name : newClassInfo.parents) {
            addReverseDependency(tempName, name);
          }
        }
        if (newClassInfo.springConfiguration) {
          addRootName(tempName);
        }
        return className;
      }

      // Class already exists, check for update or 'live data' removal
      boolean changed = false;
      // Equal checksums are taken to mean identical class contents.
      final boolean fresh = checksum == classInfo.checksum;

      // oldClasses holds the classes this same file held on its last scan. A class missing from it
      // is arriving from another file, so its count grows; a second jar with the same class gives
      // refcount 2.
      if (!oldClasses.contains(className)) {
        // Mark up class as being alive
        classInfo.refcount++;
        changed = true;
      }

      // Promotion to user class only happens when the contents match. A differing class is rebuilt
      // below with the new flag.
      if (!classInfo.inAppClasspath && isUserClass && fresh) {
        // Same class non-user, user. Upgrade to user
        classInfo.inAppClasspath = true;
        changed = true;
      }

      // Do this check only once
      final boolean visitedEntry = !this.visited.add(className);

      if (visitedEntry || fresh) {
        // Same user-ness, same contents

        // Store any changes if needed
        if (changed) {
          this.store.putClassInfo(className, classInfo);
        }
        return className;
      }

      // Remove old code references in a deferred fashion
      if (!deferRemoval) {
        queueRemoval(className);
      }

      // New checksum
      // Replace all data
      final ClassInfo newClassInfo = buildClassInfo(reader, isUserClass, checksum);
      // The rebuilt info starts without a count, so the existing one is carried over.
      newClassInfo.refcount = classInfo.refcount;
      this.store.putClassInfo(className, newClassInfo);

      // Update reverse-lookups
      final Set<String> newDeps = new HashSet<>();
      final Set<String> reverseDeps = new HashSet<>();

      // Parents added by this version. With old {A, B} and new {B, C}, this gives {C}.
      newDeps.addAll(newClassInfo.parents);
      newDeps.removeAll(classInfo.parents);
      if (ClassFilter.isIncluded(className)) {
        for (String dep : newDeps) {
          addReverseDependency(className, dep);
        }
      }

      // Parents dropped by this version. With old {A, B} and new {B, C}, this gives {A}.
      reverseDeps.addAll(classInfo.parents);
      reverseDeps.removeAll(newClassInfo.parents);
      for (String dep : reverseDeps) {
        final Collection<String> set = this.store.getChildren(dep);
        if (set.remove(className)) {
          this.store.putChildren(dep, set);
        }
      }


      // Remove/add spring entry points
      if (classInfo.springConfiguration != newClassInfo.springConfiguration) {
        if (newClassInfo.springConfiguration) {
          addRootName(className);
        } else {
          removeRootName(className);
        }
      }

      // Indexing is complete
      return className;
    }

    /**
     * Adds a .class, .jar or .jmod file to the index. Other files are ignored.
     * @param file An instance of file
     * @param isUserPath true if file is user class
     */
    @SneakyThrows
    public final void indexFile(final File file,
                                final boolean isUserPath) {
      // The extension test ignores case, so ".CLASS" counts too.
      if (file.getName().toLowerCase().endsWith(".class")) {
        try (final InputStream stream = new FileInputStream(file)) {
          // Run indexing process
          final FileEntry filePayload = store.getFileEntry(file.toString());
          final String className = indexClassStream(stream,
                                                    isUserPath,
                                                    filePayload != null ? filePayload.classNames : new HashSet<>());
          // A single class file stores checksum -1; its freshness is decided by the class checksum
          // instead.
          store.putFileEntry(file.toString(), new FileEntry(-1L,
                                                            Collections.singleton(className)));
          return;
        }
      }
      final long checksum = ClassFiles.checksum(file);
      if (file.getName().toLowerCase().endsWith(".jar")) {
        try (final InputStream stream = new FileInputStream(file)) {
          indexJarStream(file.toString(), stream, isUserPath, checksum);
          return;
        }
      }
      if (file.getName().toLowerCase().endsWith(".jmod")) {
        try (final InputStream stream = new FileInputStream(file)) {
          // JMOD file - check header first
          if ((char)stream.read() != 'J'
              || (char) stream.read() != 'M'
              || stream.read() != 1
              || stream.read() != 0) {
            throw new IOException("Unexpected version of JMOD file");
          }
          indexJarStream(file.toString(), stream, isUserPath, checksum);
        }
      }
    }

    /**
     * Indexes a Java archive.
     *
     * @param filePath The path to the JAR file.
     * @param stream JAR input stream
     * @param isUserClass true for user path
     * @param crc checksum of the archive
     */
    @SneakyThrows
    private void indexJarStream(String filePath,
                                InputStream stream,
                                boolean isUserClass,
                                long crc) {
      // Get old payload if it exists
      final FileEntry filePayload = this.store.getFileEntry(filePath);
      final Set<String> classNames = filePayload != null ? filePayload.classNames : new HashSet<>();

      // Shortcut - no change
      if (filePayload != null && filePayload.checksum == crc) {
        return;
      }

      // Scan input stream
      try (final JarInputStream jarstream = new JarInputStream(stream)) {
        // Marks the point before the archive entries are scanned; listeners are not called
        this.owner.listeners.stream().forEach(listener -> {
          ScanEvent event = ScanEvent.WRITER_BEFORE_SCANNING_ARCHIVE_ENTRIES;
        });
        // iterates over entries in the jar file
        Set<String> seenClassNames = new HashSet<>();
        JarEntry entry;
        // Each entry's bytes are read through jarstream itself, which ends at the entry boundary.
        while ((entry = jarstream.getNextJarEntry()) != null) {
          // Returning here skips writing the new payload, so the old checksum stays and the
          // archive is scanned again next time.
          if (Thread.currentThread().isInterrupted()) {
            return;
          }
          if (AsmUtils.shouldNotBeIndexed(entry.getName())) {
            continue;
          }
          // Classes this archive already held are passed in so they do not raise their count
          // again.
          final String classEntry = indexClassStream(jarstream, isUserClass, classNames);
          seenClassNames.add(classEntry);
        }
        // Store class names to the payload
        this.store.putFileEntry(filePath, new FileEntry(crc, seenClassNames));

        // Remove all unvisited classes
        classNames.removeAll(seenClassNames);
        for (String className : classNames) {
          if (Thread.currentThread().isInterrupted()) {
            return;
          }
          removeClass(className);
        }
      }
    }

    /**
     * Merge a list of class names into existing mapping
     * @param name Base class name
     * @param referenced List of class names to merge
     */
    private void mergeReferences(String name, List<String> referenced) {
      // A set, so names already present are not duplicated.
      final Set<String> cls = store.getFactories(name);
      cls.addAll(referenced);
      store.putFactories(name, cls);
    }
  }

  /**
   * Mutable and returned as is by getListeners, so callers add or remove cursors directly.
   */
  private List<IndexCursor> listeners = new ArrayList<>();

  /**
   * Internal constructor wrapping an opened index
   * @param index An instance of index
   */
  private ClassIndexer(final Index index) {
    this.index = index;
  }

  /**
   * Opens the index as read-write
   * @param path Location of the index
   */
  public ClassIndexer(final File path) {
    this(Index.openReadWrite(path));
  }

  /**
   * Get the list of listeners notified while the index is updated.
   * @return the listeners
   */
  public final List<IndexCursor> getListeners() {
    return this.listeners;
  }
  
  public final void withUpdater(final Consumer<IndexUpdater> updater) {
    // Each exclusive session gets a new updater, so the visited set lasts one session.
    this.index.executeExclusive(s -> updater.accept(new IndexUpdater(s)));
  }

  /**
   * Whatever the updater throws is wrapped to pass through the exclusive section, then rethrown to
   * the caller.
   */
  public final <E extends Throwable> void withUpdaterOrThrow(ThrowingConsumer<IndexUpdater, E> updater) throws E {
    try {
      this.index.executeExclusive(s -> {
        try {
          updater.run(new IndexUpdater(s));
        } catch (final Throwable t) {
          throw new UncheckedThrowable(t);
        }
      });
    } catch (final UncheckedThrowable e) {
      e.rethrow();
    }
  }
  
  public final long getVersion() {
    // The index size is used as its version number.
    return this.index.size();
  }

  static final class InnerClassInfo {
    final String outerName;
    final int access;

    private InnerClassInfo(String outerName, int access) {
      this.outerName = outerName;
      // Keeps only the 16 bits of JVM access flags; ASM can set pseudo-flags above them.
      this.access = access & 0xFFFF;
    }

    public static InnerClassInfo fromInnerClass(InnerClassNode classNode) {
      // A null outer name is recorded as "<unreachable>" instead of null.
      if (classNode.outerName == null) {
        // If outerName is set to null then it means that current class is an anonymous or
        // local class (declared in a method, like local class in a Runnable)
        return new InnerClassInfo("<unreachable>", classNode.access);
      }

      return new InnerClassInfo(classNode.outerName, classNode.access);
    }

    public static InnerClassInfo fromClassNode(ClassNode classNode) {
      // Used when the class is not nested, so it has no outer class.
      return new InnerClassInfo(null, classNode.access);
    }
  }


  static ClassInfo buildClassInfo(final ClassReader reader,
                                                 final boolean isUserClass,
                                                 long checksum) {
    final ClassNode node = new ClassNode(Opcodes.ASM7);
    final String name = reader.getClassName();

    // Flags 0 parse the whole class, including method code.
    reader.accept(node, 0);

    final TestabilityAnalyzer testabilityAnalyzer = new TestabilityAnalyzer(node);
    final ClassAnalyzer classAnalyzer = new ClassAnalyzer(name,
                                                          node,
                                                          testabilityAnalyzer.classifyMethods());

    // A dictionary is built from the node only for user classes; library classes pass null.
    final Dictionary dictionary = Dictionary
        .fromClassNode(isUserClass ? node : null);

    // A nested class's own InnerClasses entry carries its declared access, such as private, which
    // the class-level flags cannot express.
    final Predicate<InnerClassNode> equalsName = i -> i.name.equals(node.name);
    final InnerClassInfo innerClassInfo = node.innerClasses == null ?
                                          InnerClassInfo.fromClassNode(node) :
                                          node.innerClasses.stream()
                                              .filter(equalsName)
                                              .findFirst()
                                              .map(InnerClassInfo::fromInnerClass)
                                              .orElse(InnerClassInfo.fromClassNode(node));

    final ClassInfo.Builder builder = new ClassInfo.Builder();

    builder.setModifiers(innerClassInfo.access);

    builder.setOuterClass(NameConverter.toBinaryName(innerClassInfo.outerName));

    builder.setInAppClasspath(isUserClass);

    builder.setChecksum(checksum);

    builder.setParents(classAnalyzer.getParentNames());

    builder.setDictionary(dictionary);

    builder.setSpringConfiguration(classAnalyzer.hasSpringAnnotation());

    // Private classes are recorded without accessible constructors
    if ((innerClassInfo.access & Opcodes.ACC_PRIVATE) != 0) {
      builder.setHasPackageConstructors(false);
      builder.setHasPublicConstructors(false);
    } else {
      builder.setHasPackageConstructors(classAnalyzer.hasPackageConstructor());
      builder.setHasPublicConstructors(classAnalyzer.hasPublicConstructor());
    }

    builder.setMethods(classAnalyzer.collectMethodInfos());

    return builder.build();
  }


  /**
   * Maps the name referenced by each method of the class to the qualified
   * names of those methods.
   * @param name Fully qualified class name.
   * @param value Class info.
   * @return Multimap from a referenced name to the qualified method names.
   */
  public static MultiMap<String, String> buildReferenceMap(final String name,
                                                           final ClassInfo value) {
    final MultiMap<String, String> references = new MultiMap<>();

    // Only methods with a referenced class contribute. The key is that class and the value is the
    // method qualified with this class name.
    value.methods.forEach((k, v) -> v.factoryFor.ifPresent(m -> references.put(m, k.withOwner(name).qualifiedName())));

    return references;
  }

  @Override
  @SneakyThrows
  public void close() {
    index.close();
  }
}
