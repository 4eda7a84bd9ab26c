/*
 * Selects the classes that ThreadClassVisitor instruments: AbstractExecutorService and, when it
 * can be loaded, TimerThread.
 */
package com.zalviren.cover.g.threading;

import com.zalviren.cover.classloading.InstrumentationStep;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;

public final class ExecutorInstrumentationRule implements InstrumentationStep {
  public static final ExecutorInstrumentationRule INSTANCE = new ExecutorInstrumentationRule();

  private static final List<Class<?>> threadClasses = new ArrayList<>();

  static {
    try {
      // Looked up by name; if the lookup fails, the class is simply absent from the targets.
      threadClasses.add(Class.forName("java.util.TimerThread"));
    } catch (ClassNotFoundException e) {
      // skip the class if it cannot be loaded
    }
    threadClasses.add(AbstractExecutorService.class);
  }

  @Override
  public final boolean appliesTo(ClassLoader loader, String target, Class<?> definition) {
    // List.contains compares Class objects with equals, so only these exact classes match, not
    // their subclasses.
    return threadClasses.contains(definition);
  }

  @Override
  public final ClassVisitor createVisitor(ClassVisitor classVisitor, ClassLoader loader) {
    return new ThreadClassVisitor(classVisitor);
  }

  @Override
  public final List<Class<?>> getTargetClasses() {
    // Read-only view over the shared static list.
    return Collections.unmodifiableList(ExecutorInstrumentationRule.threadClasses);
  }
}
