/*
 * Declares closeable index access whose query applies a function to a ReadableStore and returns
 * its result.
 */
package com.zalviren.indexer;

import com.zalviren.codec.ReadableStore;

import java.io.Closeable;
import java.util.function.Function;

public interface IndexAccess extends Closeable {
  public <R> R query(Function<ReadableStore, R> task);
}
