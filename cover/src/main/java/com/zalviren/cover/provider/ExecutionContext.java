package com.zalviren.cover.provider;

import java.lang.reflect.Executable;
import java.util.List;

/**
 * View of a provider context along the chain of calls that create a value: how deep it may still
 * go and which executables are already on the way.
 */
public interface ExecutionContext {

  /** Builder of a copy of this context, with the construction depth changed by {@code depth}. */
  <T> ProviderContext.Builder<T> increaseDepth(int depth);

  int getMaxConstructionDepth();

  /** Lowers the construction depth of this context by one and returns the new depth. */
  int decrementDepth();

  List<Executable> getObjectCreatorCallTrace();

  boolean containsCallTrace(Executable executable);

  /** Copy of this context with the executable added to its call trace. */
  ExecutionContext withCallTrace(Executable executable);
}
