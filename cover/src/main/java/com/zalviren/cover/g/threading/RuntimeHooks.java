package com.zalviren.cover.g.threading;

import com.zalviren.cover.agent.ThreadStoppingAndExceptionHandlingRuntime;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.util.concurrent.ExecutorService;

/**
 * Holds names shared by the hook-calling adapters; the executor hook descriptor is
 * (Ljava/util/concurrent/ExecutorService;)V.
 */
public final class RuntimeHooks {
  /** Internal name of the runtime class whose static hooks the instrumented code calls. */
  static final String runtimeInternalName =
      Type.getInternalName(ThreadStoppingAndExceptionHandlingRuntime.class);

  /** Descriptor of {@code onExecutorServiceCreation}, which takes an {@link ExecutorService}. */
  static final String executorServiceHookDescriptor =
      Type.getMethodDescriptor(
          Type.VOID_TYPE, new Type[] {Type.getType(ExecutorService.class)});
}
