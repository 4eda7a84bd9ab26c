package com.zalviren.cover.commons.util;

/**
 * A resource that is released by {@link #close()}, which throws no checked exception, so that
 * try-with-resources needs no catch.
 */
public interface Releasable extends AutoCloseable {
  @Override
  void close();
}
