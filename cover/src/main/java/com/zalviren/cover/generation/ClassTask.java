/*
 * Holds one class's test generation job: the method group and its class name, a display name, and
 * the module context and analysis given at construction. It also holds a mutable ChangeTracker
 * result and an error that later steps set. The result starts as a new ChangeTracker and the error
 * starts null.
 */
package com.zalviren.cover.generation;

import com.zalviren.combiner.core.Analysis;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.ModuleDescriptor;
import com.zalviren.cover.message.BaseMessage;

import java.util.Optional;

/** ClassTask holds the state of test generation for one class. */
public final class ClassTask {
  private final String className;
  private final MethodGroup methodGroup;
  private final Analysis analysis;
  private final String displayName;
  private final ModuleDescriptor context;
  private ChangeTracker result;
  private Throwable error;
  private final Optional<BaseMessage> reason;
  private final boolean skeleton;

  public ClassTask(
      String displayName,
      MethodGroup methodGroup,
      ModuleDescriptor moduleDescriptor,
      Analysis analysis,
      Optional<BaseMessage> reason,
      boolean skeleton) {
    this.displayName = displayName;
    // The class name is derived from the method group rather than passed in separately.
    this.className = methodGroup.getClassName();
    this.methodGroup = methodGroup;
    this.context = moduleDescriptor;
    this.analysis = analysis;
    this.reason = reason;
    this.skeleton = skeleton;
    this.result = new ChangeTracker();
  }

  public final String getClassName() {
    return className;
  }

  public final Analysis getAnalysis() {
    return analysis;
  }

  public final ChangeTracker getResult() {
    return result;
  }

  public final void setResult(final ChangeTracker result) {
    this.result = result;
  }

  public final MethodGroup getMethodGroup() {
    return methodGroup;
  }

  public final String getDisplayName() {
    return displayName;
  }

  public final ModuleDescriptor getContext() {
    return context;
  }

  public final Throwable getError() {
    return error;
  }

  public final void setError(final Throwable error) {
    this.error = error;
  }

  public final Optional<BaseMessage> getReason() {
    return reason;
  }

  /**
   * Copies the task with an analysis that throws UnsupportedOperationException when invoked and
   * with an empty reason. The copy gets a new ChangeTracker and an unset error, so neither carries
   * over from this task.
   */
  public final ClassTask withoutAnalysis() {
    return new ClassTask(
        displayName, methodGroup, context, ignored -> {
          throw new UnsupportedOperationException();
        }, Optional.empty(), skeleton);
  }
}
