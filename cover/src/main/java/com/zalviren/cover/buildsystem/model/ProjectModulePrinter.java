/*
 * Renders a ProjectModule tree as indented text, writing one line of key and value for each field
 * that is present. Detailed mode prints the full name, location and parent name; otherwise only
 * the full name is printed. Sub-modules are printed recursively by new printers that carry the
 * same Gradle flag, each level indented two more spaces than its parent.
 */
package com.zalviren.cover.buildsystem.model;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.annotation.Nullable;

public class ProjectModulePrinter {

  private final ProjectModule projectModule;
  private final boolean isGradleProject;

  public ProjectModulePrinter(ProjectModule projectModule, boolean isGradleProject) {
    this.projectModule = projectModule;
    this.isGradleProject = isGradleProject;
  }

  public String print(final String indent, final boolean detailed) {
    final StringBuilder sb = new StringBuilder();
    if (detailed) {
      appendIfValuePresent(sb, indent, "ProjectModule: ", projectModule.getFullModuleName());
      appendIfValuePresent(sb, indent, "Location: ", projectModule.getLocation());

      // Gradle modules may lack a parent name; infer it from the directory layout
      String parentModuleName = projectModule.getParentModuleName();

      // The parent name is inferred only for Gradle projects and only when the module reports none
      // or an empty one.
      if (isGradleProject && (parentModuleName == null || parentModuleName.isEmpty())) {
        parentModuleName = inferGradleParentModule(projectModule);
      }

      appendIfValuePresent(sb, indent, "ParentModuleName: ", parentModuleName);

    } else {
      appendIfValuePresent(sb, indent, "Module: ", projectModule.getFullModuleName());
    }

    if (projectModule.getSubModules() != null && !projectModule.getSubModules().isEmpty()) {
      printSubModules(sb, projectModule.getSubModules(), indent + "  ", detailed);
    }

    return sb.toString();
  }

  /**
   * Returns the name of the directory two levels above the module location when that directory
   * holds settings.gradle or build.gradle. For a location of /work/app/core the root checked is
   * /work, so the result is "work"; a missing location, too few path levels, no Gradle file there
   * or any exception thrown while converting the path gives null.
   */
  private String inferGradleParentModule(ProjectModule module) {
    if (module.getLocation() == null) return null;
    try {
      final Path modulePath = Paths.get(module.getLocation().toURI());
      final Path parentPath = modulePath.getParent();
      if (parentPath == null || parentPath.getParent() == null) return null;
      final Path rootPath = parentPath.getParent();
      if (rootPath.resolve("settings.gradle").toFile().exists() ||
          rootPath.resolve("build.gradle").toFile().exists()) {
        return rootPath.getFileName().toString();
      }
    } catch (Exception e) {
      return null;
    }
    return null;
  }

  /**
   * A null value skips the whole line, so absent fields leave neither a key nor an empty line in
   * the output.
   */
  private <T> void appendIfValuePresent(StringBuilder builder, String indent, String key, @Nullable T value) {
    if (value == null) {
      return;
    }

    builder.append(indent).append(key).append(value).append("\n");
  }

  private void printSubModules(StringBuilder sb,
                               @Nullable List<? extends ProjectModule> subModules,
                               String indent,
                               boolean detailed) {
    if (subModules != null) {
      for (ProjectModule subModule : subModules) {
        final ProjectModulePrinter subModulePrinter = new ProjectModulePrinter(subModule, this.isGradleProject);
        sb.append(subModulePrinter.print(indent, detailed));
      }
    } else {
      sb.append(indent).append("None\n");
    }
  }
}
