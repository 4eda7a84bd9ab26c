package com.zalviren.dependency.build;

import com.zalviren.cover.buildsystem.model.ProjectModule;
import com.zalviren.cover.commons.dependency.BuildTool;

import java.util.Optional;

/** The build system of the project: its tool and the module that tests are written for. */
public final class BuildSystemSetup {
  private final BuildTool buildTool;
  private final ProjectModule module;

  public BuildSystemSetup(BuildTool buildTool, ProjectModule module) {
    this.buildTool = buildTool;
    this.module = module;
  }

  public BuildTool getBuildTool() {
    return buildTool;
  }

  public ProjectModule getModule() {
    return module;
  }

  /** The source encoding the module names, if it names one. */
  public Optional<String> getEncoding() {
    return Optional.ofNullable(module.getEncoding());
  }
}
