package com.zalviren.cover.agent;

import java.io.Closeable;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Called from the JDK's file, zip and channel classes as instrumented by the file leak detector:
 * keeps the objects that have been opened and not closed since. It lives on the boot class path
 * and, like the other runtimes, must only touch its own state.
 */
public final class FileLeaksRuntime {
  /** Compared by identity, so no equals or hashCode of the tracked objects runs. */
  private static final Set<Closeable> openFiles =
      Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

  private FileLeaksRuntime() {}

  /**
   * Loads this class before any instrumented class can call it, so that its initialisation never
   * runs inside an instrumented open.
   */
  public static void ensureLoaded() {}

  public static void onFileOpen(Closeable file) {
    openFiles.add(file);
  }

  public static void onFileClose(Closeable file) {
    openFiles.remove(file);
  }
}
