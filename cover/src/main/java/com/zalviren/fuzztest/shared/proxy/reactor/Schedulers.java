package com.zalviren.fuzztest.shared.proxy.reactor;

import com.zalviren.fuzztest.shared.proxy.LibraryLinkageException;

import java.util.function.BiConsumer;

import javax.annotation.Nullable;

/** Used to proxy reactor specification. */
public interface Schedulers {

  /**
   * Shuts down the reactor schedulers immediately.
   */
  void shutdownNow() throws LibraryLinkageException;

  /**
   * Sets the error handler for the schedulers
   */
  void onHandleError(BiConsumer<Thread, ? super Throwable> object) throws
      LibraryLinkageException;

  /**
   * Resets the error handler
   */
  void resetOnHandleError() throws LibraryLinkageException;

  /**
   * Retrieve the handler
   */
  @Nullable
  BiConsumer<Thread, ? super Throwable> getOnErrorHandler() throws LibraryLinkageException;
}
