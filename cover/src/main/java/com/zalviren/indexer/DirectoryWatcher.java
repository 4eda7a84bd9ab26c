package com.zalviren.indexer;

import com.zalviren.cover.config.WatchConfiguration;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.index.i18n.Messages;
import com.zalviren.scanner.ClassNameScanJob;
import com.zalviren.scanner.FileListScanJob;
import com.zalviren.scanner.FileScanJob;
import com.zalviren.scanner.PathScanTarget;
import com.zalviren.scanner.RetryingFileScanJob;
import com.zalviren.scanner.ScanEvent;
import com.zalviren.scanner.ScanJobList;
import com.zalviren.scanner.ScanSource;
import com.zalviren.scanner.WatchedScanTarget;
import com.zalviren.testability.IndexCursor;
import com.zalviren.tir.util.file.watch.JobQueue;
import com.zalviren.tir.util.file.watch.MockWhen;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Watches the locations of a {@link WatchConfiguration} and keeps a {@link ClassIndexer} up to
 * date with their contents.
 *
 * <p>A {@link WatcherThread} turns file system events into scan jobs on {@link #jobQueue}; a
 * {@link ScannerThread} runs these jobs against the indexer. Locations that do not exist yet are
 * tracked through a watch on their nearest existing ancestor.
 */
public class DirectoryWatcher implements AutoCloseable {

  private static final Logger logger = LoggerFactory.getLogger(DirectoryWatcher.class);

  // Timeout in milliseconds the scanner waits for a job before signalling completion.
  private static volatile long pollIntervalMillis = 100;

  private Thread watcherThread;
  private Thread scannerThread;
  private WatchService watchService;
  private WatchConfiguration configuration;
  private final ClassIndexer listeners;

  // running == false is the permanent-done sentinel. It transitions one way,
  // from true to false, through close();
  private boolean running = true;

  volatile boolean watching;

  // While scanComplete == false, it is not safe to read the Indexer.
  private boolean scanComplete;

  final MockWhen registry = new MockWhen();

  // Unwatched paths we need to track. Keyed by path.
  private final HashMap<Path, PathScanTarget> entries = new HashMap<>();

  private JobQueue jobQueue = new JobQueue();

  /**
   * Sneaky throw: T is inferred as RuntimeException at each call site, so a checked IOException
   * passes through without being declared. The method never returns; callers write "throw
   * rethrow(ex)" only so the compiler sees that control flow ends there.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
    throw (T) ex;
  }

  private DirectoryWatcher(WatchConfiguration configuration, ClassIndexer listeners) {
    this.scannerThread = new Thread(new ScannerThread());
    this.listeners = listeners;
    this.configuration = configuration;
    scannerThread.start();
    startWatching();
    watcherThread = new Thread(new WatcherThread());
    watcherThread.start();
  }

  public DirectoryWatcher(WatchConfiguration configuration, File indexStore) {
    this(configuration, new ClassIndexer(indexStore));
  }

  private void ensureRunning() {
    if (!running) {
      throw new WatcherStoppedException();
    }
  }

  private void startWatching() {
    try {
      // Every (re)start uses a new service; keys of the previous one are invalid, which is why the
      // registry and the pending entries are rebuilt below.
      if (watchService != null) {
        watchService.close();
      }
      watchService = FileSystems.getDefault().newWatchService();
      watching = true;

      registry.clear();
      entries.clear();
      for (WatchConfiguration.Location location : configuration.getLocations()) {
        Path path = location.getPath();
        File file = path.toFile();
        boolean canDirectlyAdd = file.exists() && file.isDirectory();
        boolean scanned = false;
        if (canDirectlyAdd) {
          try {
            if (location instanceof WatchConfiguration.RecursiveLocation) {
              scanDirectory(location.getPath(), (WatchConfiguration.RecursiveLocation) location);
            } else {
              addLocation(location.getPath(), location);
            }
            scanned = true;
          } catch (IOException ex) {
            // Nonexistent or inaccessible paths are registered as a watched set
            // of needed pathspecs to support later noticing when they appear.
          }
        }
        // A location that is missing, is not a directory, or failed to be watched is kept as an
        // entry, and a watch is placed on its nearest watchable ancestor.
        if (!scanned) {
          // Directory is not found or could not be scanned.
          // Leave a marker in the watch service so when the directory
          // is created, we can scan it.
          registerLocation(path, location);
        }
      }
    } catch (IOException ex) {
      throw rethrow(ex);
    }
  }

  private void registerLocation(Path path, WatchConfiguration.Location location) throws IOException {
    PathScanTarget entry = getOrCreateEntry(path);
    entry.apply(location);
    registerTarget(entry);
  }

  final void scanDirectory(Path directory, WatchConfiguration.RecursiveLocation location)
      throws IOException {
    // Only registers a watch on every directory of the subtree; files are not visited here and no
    // scan jobs are created.
    Files.walkFileTree(
        directory,
        new FileVisitor<Path>() {

          @Override
          public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
            return FileVisitResult.CONTINUE;
          }

          @Override
          public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
            try {
              addLocation(dir, location);
            } catch (IOException e) {
              // A directory that cannot be watched is skipped together with everything below it.
              return FileVisitResult.SKIP_SUBTREE;
            }
            return FileVisitResult.CONTINUE;
          }

          @Override
          public FileVisitResult visitFileFailed(Path file, IOException exc) {
            return FileVisitResult.CONTINUE;
          }

          @Override
          public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            return FileVisitResult.CONTINUE;
          }
        });
  }

  /**
   * Register a location with the watch service.
   *
   * @throws IOException
   * if the directory at this path cannot be watched.
   */
  final void addLocation(Path path, WatchConfiguration.Location location) throws IOException {
    WatchedScanTarget watchedScanTarget = getOrCreateWatch(path);
    watchedScanTarget.apply(location);
  }

  /**
   * Watches the deepest existing ancestor of the target's path and moves that
   * watch as close to the target as the existing directories allow.
   *
   * @return whether the target itself is now watched.
   */
  private boolean registerTarget(PathScanTarget target) throws IOException {
    WatchedScanTarget watchableAncestor = findWatchableAncestor(target);
    boolean retained = promoteWatch(watchableAncestor, target);
    listeners.getListeners().forEach(cursor -> notifyScanProgress(cursor, ScanEvent.UPDATER_AFTER_FINAL_ANCESTOR_REGISTER));
    return retained;
  }

  private WatchedScanTarget findWatchableAncestor(PathScanTarget target) throws IOException {
    // The search starts at the parent because the target itself does not exist or cannot be
    // watched.
    Path path = target.getPath().getParent();
    while (path != null) {
      while (!path.toFile().exists()) {
        path = path.getParent();
      }

      listeners.getListeners().forEach(cursor -> notifyScanProgress(cursor, ScanEvent.UPDATER_BEFORE_INITIAL_ANCESTOR_REGISTER));

      try {
        WatchedScanTarget watchedScanTarget = getOrCreateWatch(path);
        watchedScanTarget.addTarget(target);
        return watchedScanTarget;
      } catch (IOException ex) {
        // On Linux, inotify errors are replaced with a clearer message for users.
        if (ex.getMessage().contains("inotify")) {
          throw new IOException(Messages.a, ex);
        }

        // Any other failure to watch this directory moves the attempt one level up.
        path = path.getParent();
      }
    }
    return null;
  }

  /**
   * Returns the child of {@code current} that lies on the way to {@code target}.
   *
   * @param current
   * An ancestor of target.
   * @param target
   * Target Path.
   * @return
   * Element in the directory structure that continues on the path to target.
   */
  private static Path nextPathStep(Path current, Path target) {
    // Requires current to be a strict ancestor of target. Example: current /a and target /a/b/c
    // relativize to b/c, whose first name is b, so this returns /a/b.
    return current.resolve(current.relativize(target).getName(0));
  }

  /**
   * Returns true only when the target path itself now has its own watch. On false the target stays
   * attached to the deepest watch reached, and a later create event continues the promotion.
   */
  private boolean promoteWatch(WatchedScanTarget start, PathScanTarget target) {
    if (!start.containsTarget(target)) {
      return false;
    }

    // Move the watch down, one existing directory at a time, towards the target.
    Path current = start.getPath();
    Path next = nextPathStep(current, target.getPath());
    Path targetPath = target.getPath();

    while (next.toFile().exists() && !next.equals(targetPath)) {
      if (Thread.currentThread().isInterrupted()) {
        return false;
      }
      try {
        // The watch on the next directory takes the target before the ancestor drops it, so the
        // target is never left without a watch in between.
        WatchedScanTarget registeredWatch = getOrCreateWatch(next);
        registeredWatch.addTarget(target);
      } catch (IOException ex) {
        return false;
      }
      WatchedScanTarget ancestorWatch = registry.find(current);
      ancestorWatch.removeTarget(target);
      registry.remove(ancestorWatch);
      current = next;
      next = nextPathStep(current, targetPath);
    }

    // The loop ends when the next step is missing or is the target itself; only an existing target
    // gets the final watch.
    if (!next.toFile().exists() || !next.equals(targetPath)) {
      return false;
    }

    try {
      WatchedScanTarget finalWatch = getOrCreateWatch(target.getPath());
      finalWatch.copyFrom(target);
      // Once the target has its own watch it is no longer an unwatched entry.
      entries.remove(target.getPath());

      // For recursive locations, every subdirectory that already exists must also be watched.
      if (finalWatch.isScanned()) {
        scanDirectory(finalWatch.getPath(), finalWatch.getMode());
      }
      WatchedScanTarget ancestorWatch = registry.find(current);
      ancestorWatch.removeTarget(target);
      registry.remove(ancestorWatch);
    } catch (IOException ex) {
      return false;
    }
    return true;
  }

  private WatchedScanTarget getOrCreateWatch(Path path) throws IOException {
    WatchedScanTarget watch = registry.find(path);
    if (watch == null) {
      watch = new WatchedScanTarget(path, watchService);
      registry.add(watch);
    }
    return watch;
  }

  private PathScanTarget getOrCreateEntry(Path path) {
    PathScanTarget entry = entries.get(path);
    if (entry == null) {
      entry = new PathScanTarget(path);
      entries.put(path, entry);
    }
    return entry;
  }

  /**
   * Builds a job that scans the files of every location in the {@link WatchConfiguration}.
   *
   * @return a job scanning all files of the configured locations.
   */
  private FileListScanJob buildFullScanPlan() {
    FileListScanJob fullPlan = new FileListScanJob();
    for (WatchConfiguration.Location location : configuration.getLocations()) {
      List<RetryingFileScanJob> jobs;
      if (location instanceof WatchConfiguration.DirectoryLocation) {
        jobs = listJarsInDirectory((WatchConfiguration.DirectoryLocation) location);
      } else if (location instanceof WatchConfiguration.FileLocation) {
        jobs = listFileLocation((WatchConfiguration.FileLocation) location);
      } else {
        jobs = collectFiles(location.getPath(),
            (WatchConfiguration.RecursiveLocation) location);
      }
      fullPlan.addJobs(jobs);
    }
    listeners.getListeners().forEach(cursor -> notifyScanProgress(cursor, ScanEvent.UPDATER_AFTER_CREATING_FULL_SCAN_JOB));
    return fullPlan;
  }

  /**
   * Hook point reached at the given event; does nothing by itself.
   */
  private void notifyScanProgress(IndexCursor cursor, ScanEvent event) {
  }

  /**
   * Scans all the files of the locations in {@link #configuration} and updates
   * the {@link #listeners}.
   *
   * <p>If the watcher thread is running, it is stopped, the watches are registered
   * again, the full scan is queued and a new watcher thread is started.
   *
   * @throws IOException if a location cannot be listed
   */
  public final void rescan() throws IOException {
    ensureRunning();

    boolean watcherWasAlive = isWatcherAlive();
    if (watcherWasAlive) {
      stopWatcher();
      ensureRunning();
    }

    // With no live watcher, the scanner is stopped and the queue emptied before the full plan is
    // added, so no stale job runs after it.
    if (!watcherWasAlive) {
      scannerThread.interrupt();
      awaitScannerStop();
      jobQueue.clear();
      scanComplete = false;
      jobQueue.add(buildFullScanPlan());
      scannerThread = new Thread(new ScannerThread());
      scannerThread.start();

      listeners.getListeners().forEach(cursor -> notifyScanProgress(cursor, ScanEvent.UPDATER_AFTER_FULL_SCAN));
    } else {
      if (isWatcherAlive()) {
        logger.warn("Watcher thread already exists. Stopping it for the full scan to start a new one afterwards.");
        stopWatcher();
      }
      startWatching();
      // stopWatcher() above has set watcherThread to null, so this nested call takes the first
      // branch: it restarts the scanner and queues the full scan before the new watcher thread
      // starts.
      rescan();
      watcherThread = new Thread(new WatcherThread());
      watcherThread.start();
    }
  }

  final List<RetryingFileScanJob> collectFiles(Path fileOrDirectory, WatchConfiguration.RecursiveLocation location) {
    final boolean directoryIncluded;
    final LinkedList<RetryingFileScanJob> jobs = new LinkedList<>();
    if (!fileOrDirectory.toFile().exists()) {
      return jobs;
    }
    directoryIncluded = configuration.isIncluded(location);
    try {
      Files.walkFileTree(
          fileOrDirectory,
          new FileVisitor<Path>() {

            public FileVisitResult postVisitDirectory(Path path, IOException e) {
              return FileVisitResult.CONTINUE;
            }

            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
              File file = path.toFile();
              boolean included;
              String lowercaseName;
              // Jars and jmods are left out of recursive scans; the case-insensitive check also
              // matches names such as LIB.JAR.
              if (!(lowercaseName = file.getName().toLowerCase()).endsWith(".jar")
                  && !lowercaseName.endsWith(".jmod")) {
                // An interrupt stops the walk, and the files collected so far are still returned.
                if (Thread.currentThread().isInterrupted()) {
                  return FileVisitResult.TERMINATE;
                }
                // The per-file inclusion check runs only when the whole location is not already
                // included.
                included =
                    directoryIncluded
                        || configuration.isIncluded(
                        new WatchConfiguration.FileLocation(path.toAbsolutePath()));
                jobs.add(new RetryingFileScanJob(file, included));
              }
              return FileVisitResult.CONTINUE;
            }

            public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) {
              return FileVisitResult.CONTINUE;
            }

            public FileVisitResult visitFileFailed(Path path, IOException e) {
              return FileVisitResult.CONTINUE;
            }
          });
    } catch (IOException ex) {
      throw rethrow(ex);
    }
    return jobs;
  }

  final List<RetryingFileScanJob> listFileLocation(WatchConfiguration.FileLocation location) {
    // Skipped when the file does not exist.
    if (!location.getFilePath().toFile().exists()) {
      return Collections.emptyList();
    }

    boolean included = this.configuration.isIncluded(location);
    return Collections.singletonList(new RetryingFileScanJob(location.getFilePath().toFile(), included));
  }

  final List<RetryingFileScanJob> listJarsInDirectory(WatchConfiguration.DirectoryLocation location) {
    List<RetryingFileScanJob> jars = new LinkedList<>();
    boolean directoryIncluded = this.configuration.isJarIncluded(location);
    File directory = location.getPath().toFile();
    if (!directory.exists() || !directory.isDirectory()) {
      return jars;
    }
    // Only the direct children of the directory are listed; subdirectories are not searched for
    // jars.
    for (File file : directory.listFiles()) {
      if (Thread.currentThread().isInterrupted()) {
        return jars;
      }
      String lowercaseName;
      if ((lowercaseName = file.getName().toLowerCase()).endsWith(".jar")
          || lowercaseName.endsWith(".jmod")) {
        Path child = file.toPath();
        boolean included = directoryIncluded
            || this.configuration.isJarIncluded(new WatchConfiguration.FileLocation(child));
        RetryingFileScanJob scanJob = new RetryingFileScanJob(file, included);
        jars.add(scanJob);
      }
    }
    return jars;
  }

  private void awaitWatcherStop() {
    try {
      watcherThread.join();
    } catch (InterruptedException ex) {
      logger.warn("stop: unable to stop the watcher thread. Ignoring error.", ex);
    }
  }

  private void awaitScannerStop() {
    try {
      scannerThread.join();
    } catch (InterruptedException ex) {
      logger.warn("stop: unable to stop the scanner thread. Ignoring error.", ex);
    }
  }

  private void stopWatcher() {
    // The watcher thread and the watch service are either both present or both null.
    assert (watcherThread == null) == (watchService == null);
    if (!isWatcherAlive()) {
      return;
    }

    // Closing the WatchService ends the watcher's take(); a new one is created when watching restarts.
    ensureRunning();
    // Cleared before the service is closed, so a failed key reset in the watcher thread is not
    // handled as a deleted directory.
    watching = false;
    try {
      // Closing the service makes a blocked take() throw ClosedWatchServiceException, which ends
      // the watcher loop.
      watchService.close();
    } catch (IOException ex) {
      throw rethrow(ex);
    }
    listeners.getListeners().forEach(cursor -> notifyScanProgress(cursor, ScanEvent.UPDATER_AFTER_WATCHER_CLOSE));
    watcherThread.interrupt();
    awaitWatcherStop();
    watcherThread = null;
    watchService = null;
  }

  private boolean isWatcherAlive() {
    if (watcherThread == null) {
      return false;
    } else if (watcherThread.isAlive()) {
      return true;
    } else {
      return false;
    }
  }

  public final void awaitScanComplete() {
    ensureRunning();
    synchronized (this) {
      try {
        // Also ends when close() clears running; the ensureRunning() below then throws instead of
        // returning as if the scan had completed.
        while (!scanComplete && running) {
          this.wait();
        }
        ensureRunning();
      } catch (InterruptedException ex) {
        // An interrupt ends the wait with no exception, so returning does not prove the scan is
        // complete.
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  @Override
  public void close() {
    // Must run while running is still true, because stopWatcher() calls ensureRunning().
    stopWatcher();
    synchronized (this) {
      running = false;
      // Wake up threads waiting for the scan to complete.
      this.notifyAll();
    }
    // The scanner is joined before the indexer is closed, so no job runs against a closed indexer.
    scannerThread.interrupt();
    awaitScannerStop();
    listeners.close();
    listeners.getListeners().forEach(
        cursor -> notifyScanProgress(cursor, ScanEvent.UPDATER_AFTER_CLOSE));
  }

  final class ScannerThread implements Runnable {

    private DirectoryWatcher owner;

    private ScannerThread() {
      this.owner = DirectoryWatcher.this;
    }

    @Override
    public final void run() {
      try {
        while (true) {
          ScanSource source;
          // A null poll means the queue stayed empty for pollIntervalMillis. The scan is marked
          // complete before blocking on take(), so waiters are released whenever the queue is
          // idle.
          if ((source = owner.jobQueue.poll(pollIntervalMillis, TimeUnit.MILLISECONDS)) == null) {
            // Done with all available files, may not find any more.
            signalScanComplete();
            source = owner.jobQueue.take();
          }

          // Set under the lock so awaitScanComplete() keeps waiting while this job runs.
          synchronized (owner) {
            owner.scanComplete = false;
          }

          int totalFiles = source.totalFiles();
          owner.listeners.getListeners().forEach(cursor -> cursor.commit(totalFiles));

          // Actually run the job.
          boolean success;
          // Completion is signalled early only after a successful job. After a failed one,
          // completion waits until the queue has been idle for the poll interval.
          if ((success = source.runOn(owner.listeners))) {
            owner.listeners.getListeners().forEach((cursor) -> {
              DirectoryWatcher.this.notifyScanProgress(cursor, ScanEvent.SCANNER_AFTER_PROCESSING_SCANNER_JOB);
            });

            signalScanComplete();
          }
        }
      } catch (InterruptedException ex) {
        owner.listeners.getListeners().forEach(cursor -> notifyScanProgress(cursor, ScanEvent.SCANNER_AFTER_INTERRUPTION_EXCEPTION));
      }
    }

    private void signalScanComplete() {
      synchronized (owner) {
        boolean previouslyComplete = owner.scanComplete;
        owner.scanComplete = true;
        owner.notifyAll();
        // Cursors are reset only on the transition from incomplete to complete, not on repeated
        // signals.
        if (!previouslyComplete) {
          owner.listeners.getListeners().forEach(IndexCursor::reset);
        }
      }
    }
  }

  /**
   * Thread watching file system changes and turning them into scan jobs for
   * the scanner thread.
   */
  public final class WatcherThread implements Runnable {

    private DirectoryWatcher owner;

    protected WatcherThread() {
      this.owner = DirectoryWatcher.this;
    }

    @Override
    public final void run() {
      main:
      while (true) {
        // Consume the event.
        try {
          WatchKey key = owner.watchService.take();
          // Find the watched directory for this key.
          WatchedScanTarget dir = owner.registry.find(key);
          if (dir == null) {
            // Not a directory we manage: ignore it.
            key.cancel();
            continue main;
          }

          for (WatchEvent<?> watchEvent : key.pollEvents()) {
            if (Thread.currentThread().isInterrupted()) {
              // The key is left as it is; the next take() ends the thread.
              continue main;
            }

            owner.listeners.getListeners().forEach(cursor -> notifyScanProgress(cursor, ScanEvent.WATCHER_BEFORE_PROCESSING_EVENT));

            // Rebuilds the whole state: the scanner is restarted with an empty queue and a reset
            // store, watches are registered again, and a full scan is queued.
            if (watchEvent.kind() == StandardWatchEventKinds.OVERFLOW) {
              // Events were lost: restart the scanner and rebuild the whole index.
              owner.scannerThread.interrupt();
              owner.awaitScannerStop();
              owner.jobQueue.clear();
              owner.scanComplete = false;
              owner.listeners.withUpdater(updater -> updater.resetStore());
              owner.scannerThread = new Thread(new ScannerThread());
              owner.scannerThread.start();
              owner.startWatching();
              FileListScanJob job = owner.buildFullScanPlan();
              owner.jobQueue.add(job);
              continue main;
            }
            @SuppressWarnings("unchecked")
            WatchEvent<Path> pathEvent = (WatchEvent<Path>) watchEvent;
            WatchEvent.Kind<?> eventKind;
            Path fullPath = dir.getPath().resolve(pathEvent.context());
            if ((eventKind = watchEvent.kind()) == StandardWatchEventKinds.ENTRY_CREATE) {
              if (fullPath.toFile().exists()) {
                if (fullPath.toFile().isDirectory()) {
                  WatchedScanTarget newPath;
                  // A new directory under a recursive watch gets watched and scanned as a whole.
                  if ((newPath = dir).isScanned()) {
                    WatchConfiguration.RecursiveLocation location = newPath.getMode();
                    owner.scanDirectory(fullPath, location);
                    if (!Thread.currentThread().isInterrupted()) {
                      owner.jobQueue.add(new ScanJobList<>(owner.collectFiles(fullPath, location)));
                    }
                  }
                  // Pending targets located under the new directory may now be reachable, so their
                  // watches are moved down towards them.
                  for (PathScanTarget target : newPath.targetsUnder(fullPath)) {
                    if (owner.promoteWatch(newPath, target)) {
                      WatchedScanTarget targetWatched = owner.registry.find(target.getPath());
                      owner.jobQueue.add(buildJobResults(targetWatched));
                    }
                  }
                } else if (fullPath.toFile().isFile()) {
                  // Scan the whole file.
                  emitFileChange(fullPath, dir);
                }
              } else {
                logger.warn("Create event for {} ignored.", fullPath);
              }
            } else if (eventKind == StandardWatchEventKinds.ENTRY_MODIFY) {
              emitFileChange(fullPath, dir);
            } else if (eventKind == StandardWatchEventKinds.ENTRY_DELETE) {
              // Distinguish deletion of an entire monitor directory.
              // Otherwise, scan the file for deleted classes.
              WatchedScanTarget monitor;
              // The deleted path had its own watch, so it was a monitored directory rather than a
              // single file.
              if ((monitor = owner.registry.find(fullPath)) != null) {
                handleDeletion(fullPath);
              } else if (dir.isEntryScanned(fullPath.getFileName().toString())) {
                // A single deleted file is queued for rescanning only when isEntryScanned returns true.
                owner.jobQueue.add(new ScanJobList<>(new FileScanJob(fullPath.toFile())));
              }
            }
          }

          owner.listeners.getListeners().forEach(cursor -> notifyScanProgress(cursor, ScanEvent.WATCHER_BEFORE_KEY_RESET));

          boolean valid;
          if (!(valid = key.reset()) && owner.watching) {
            // The key is no longer valid while still watching: the directory was deleted.
            try {
              handleDeletion(dir.getPath());
            } catch (IOException ex) {
              owner.listeners.getListeners().forEach(cursor -> notifyScanProgress(cursor, ScanEvent.WATCHER_AFTER_CATCHING_IOEXCEPTION_ON_RESET_DELETION));

              logger.warn("Could not process deletion caused by cancelling key on {}", dir.getPath());
            }
          }
        } catch (InterruptedException | ClosedWatchServiceException ex) {
          // Interruption or a closed service, as caused by stopWatcher(), ends the thread.
          break main;
        } catch (IOException | RuntimeException | AssertionError ex) {
          // Restart everything.
          try {
            // Stop the scanner thread, reset the store and start a new scanner.
            owner.scannerThread.interrupt();
            owner.awaitScannerStop();
            owner.jobQueue.clear();
            owner.scanComplete = false;
            owner.listeners.withUpdater(updater -> updater.resetStore());
            owner.scannerThread = new Thread(new ScannerThread());
            owner.scannerThread.start();

            // Register the watches again and queue a full scan of the configuration.
            owner.startWatching();

            FileListScanJob job = owner.buildFullScanPlan();
            owner.jobQueue.add(job);
          } catch (Exception | AssertionError restartFailure) {
            // If the restart itself fails, the watcher thread ends instead of looping.
            break main;
          }
        }
      }
    }

    private void emitFileChange(Path path, WatchedScanTarget dir) {
      if (dir.isEntryScanned(path.getFileName().toString())) {
        // A .class file is included according to its directory's recursive location; any other
        // file according to its own file location.
        boolean include = path.toString().toLowerCase()
            .endsWith(".class")
                ? owner.configuration.isIncluded(dir.getMode())
                : owner.configuration.isIncluded(
                    new WatchConfiguration.FileLocation(path));
        RetryingFileScanJob job = new RetryingFileScanJob(path.toFile(), include);
        owner.jobQueue.add(new ScanJobList<>(job));
      }
    }

    private void handleDeletion(Path fullPath) throws IOException {
      WatchedScanTarget targetWatched;
      if ((targetWatched = owner.registry.find(fullPath)) == null) {
        return;
      }

      // Knock out the old values BEFORE enqueueing the scan jobs.
      owner.jobQueue.add(new ScanJobList<>(new ClassNameScanJob(fullPath.toString())));
      Set<PathScanTarget> targets = owner.registry.collectTargets(targetWatched);
      for (PathScanTarget target : targets) {
        if (Thread.currentThread().isInterrupted()) {
          return;
        }

        // Each target under the deleted directory becomes pending again and is watched through its
        // nearest existing ancestor. If it exists again right away, its contents are queued for
        // scanning.
        owner.entries.put(target.getPath(), target);
        if (owner.registerTarget(target)) {
          WatchedScanTarget dir = owner.registry.find(target.getPath());
          owner.jobQueue.add(buildJobResults(dir));
        }
      }
    }

    private ScanJobList<RetryingFileScanJob> buildJobResults(WatchedScanTarget dir) {
      ScanJobList<RetryingFileScanJob> jobs = new ScanJobList<>();
      // Recursive locations contribute all non-jar files of their subtree.
      if (dir.isScanned()) {
        jobs.addJobs(owner.collectFiles(dir.getPath(), dir.getMode()));
      }
      // A complete directory contributes all of its jars; otherwise only its recorded entries are
      // listed, one file location each.
      if (dir.isComplete()) {
        WatchConfiguration.DirectoryLocation childLocation =
            new WatchConfiguration.DirectoryLocation(dir.getPath());
        jobs.addJobs(owner.listJarsInDirectory(childLocation));
      } else {
        for (String entry : dir.getEntries()) {
          if (Thread.currentThread().isInterrupted()) {
            return jobs;
          }
          jobs.addJobs(
              owner.listFileLocation(new WatchConfiguration.FileLocation(dir.getPath(), entry)));
        }
      }
      return jobs;
    }
  }
}
