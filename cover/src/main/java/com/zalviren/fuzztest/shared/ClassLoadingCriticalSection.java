package com.zalviren.fuzztest.shared;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This class provides methods to acquire the lock used to synchronize class
 * loading; the shared lock is returned in a form usable in a try-with-resource block.
 */
public class ClassLoadingCriticalSection {

  /**
   * Fair, so a waiting exclusive request is not starved by a steady stream of shared holders.
   */
  private static final ReadWriteLock classLoadingLock = new ReentrantReadWriteLock(true);

  /**
   * Many threads may hold this at once; it blocks only the exclusive holder. Close the result
   * exactly once.
   */
  public static CriticalSection acquireClassLoadingLock() {
    classLoadingLock.readLock().lock();
    return classLoadingLock.readLock()::unlock;
  }

  /**
   * Returns false on timeout; release only after true, from the same thread.
   */
  public static boolean tryAcquireExclusiveClassLoadingLock(long classLoaderLockTimeoutInMillis)
      throws InterruptedException {
    return classLoadingLock.writeLock()
        .tryLock(classLoaderLockTimeoutInMillis, TimeUnit.MILLISECONDS);
  }

  public static void releaseExclusiveClassLoadingLock() {
    classLoadingLock.writeLock().unlock();
  }
}
