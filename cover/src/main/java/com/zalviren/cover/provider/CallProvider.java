package com.zalviren.cover.provider;

import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import java.util.List;

/**
 * A source of calls to an executable: each result is a term that calls it with argument values
 * found for the context.
 */
public interface CallProvider {

  /** The calls of the executable for the context, ranked; empty when this source has none. */
  List<CallResult> provide(ExecutableInvocation executable, ProviderContext context);

  /** The calls of the instance method on a receiver given later, for the context. */
  List<DirectCallResult> provideFirst(ExecutableInvocation executable, ProviderContext context);
}
