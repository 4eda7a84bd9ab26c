/*
 * Blocks for a value, either with no bound or with a timeout; both forms may return null.
 */
package com.zalviren.fuzztest.shared.proxy.reactor;

import java.time.Duration;

import javax.annotation.Nullable;

public interface Mono<T> {
  @Nullable
  T block();

  @Nullable
  T block(Duration timeout);
}
