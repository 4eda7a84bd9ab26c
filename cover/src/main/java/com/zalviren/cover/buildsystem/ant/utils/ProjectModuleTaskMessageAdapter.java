package com.zalviren.cover.buildsystem.ant.utils;

import com.zalviren.cover.buildsystem.ant.tasks.AntProjectModuleTask;
import com.zalviren.cover.buildsystem.model.DefaultProjectModuleBuilder;
import com.zalviren.cover.buildsystem.model.ProjectModule;

import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Turns an Ant project module task, with its nested submodules, into the module model that the
 * project module message carries.
 */
public final class ProjectModuleTaskMessageAdapter {

  private ProjectModuleTaskMessageAdapter() {
  }

  public static ProjectModule adapt(AntProjectModuleTask task) {
    return describe(task, null).build();
  }

  private static DefaultProjectModuleBuilder describe(AntProjectModuleTask task, @Nullable String parent) {
    return new DefaultProjectModuleBuilder()
        .setFullName(task.getModuleName())
        .setSimpleName(task.getModuleName())
        .setParent(parent)
        .setLocation(task.getProjectLocation())
        .setRuntimeClasspath(task.getClasspath())
        .setProductionSourceDirectories(task.getProductionSources())
        .setProductionClasses(task.getProductionClasses())
        .setTestSourceDirectories(task.getTestSources())
        .setTestClasses(task.getTestClasses())
        .setBuildDirectory(task.getBuildDirectory())
        .setJacocoDestFile(task.getJacocoDestFile())
        .setJacocoReportDirectories(task.getJacocoReport())
        .setJunitReportDirectories(task.getJunitReport())
        .setJacocoFormats(task.getJacocoFormats())
        .setJavaComplianceLevel(task.getComplianceLevel())
        .setEncoding(task.getEncoding())
        .setBuildSystemName("ant")
        .setBuildSystemVersion(task.getVersion())
        .setSubModules(task.getSubmodules().getSubmodules().stream()
            .map(submodule -> describe(submodule, task.getModuleName()))
            .collect(Collectors.toList()));
  }
}
