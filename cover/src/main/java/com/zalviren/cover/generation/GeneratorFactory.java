package com.zalviren.cover.generation;

import com.zalviren.combiner.changes.ChangeSet;
import com.zalviren.cover.combination.Task;
import com.zalviren.cover.commons.reflect.MethodGroup;

/** Creates the task for one class and its change set. */
@FunctionalInterface
public interface GeneratorFactory {
  /**
   * Single method, so callers can pass a lambda taking the class info and change set.
   */
  Task factory(MethodGroup classInfo, ChangeSet changeSet);
}
