/*
 * Holds nested AntProjectModuleTask elements in the order added; any entry makes the owning module
 * an aggregate, and each entry is validated as a module. The list is returned directly.
 */
package com.zalviren.cover.buildsystem.ant.types;

import com.zalviren.cover.buildsystem.ant.tasks.AntProjectModuleTask;

import java.util.ArrayList;
import java.util.List;

/**
 * List of ANT task modules
 */
public class SubmoduleType {
  private final List<AntProjectModuleTask> submodules = new ArrayList<>();

  @SuppressWarnings("unused")
  public List<AntProjectModuleTask> getSubmodules() {
    return submodules;
  }

  @SuppressWarnings("unused")
  public void add(AntProjectModuleTask task) {
    submodules.add(task);
  }
}
