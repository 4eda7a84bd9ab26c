/*
 * Builds, for a Gradle tooling request, one ProjectModule tree that describes every project in the
 * build. buildAll walks the projects breadth-first from the root and turns each one into a
 * DefaultProjectModuleBuilder via buildModule. It records each project directory under its
 * parent's directory, and treeify then links the builders by those directories and builds the
 * single root. QueryProjectModule supplies the source-set, classpath and compliance facts for each
 * project. The helpers here supply report locations, the test compile encoding and applied
 * plugins, and lookups that may be missing go through safe, so an absent task or extension yields
 * null instead of failing the request.
 */
package com.zalviren.cover.buildsystem.gradle.plugin;

import com.zalviren.cover.buildsystem.model.DefaultPlugin;
import com.zalviren.cover.buildsystem.model.DefaultProjectModuleBuilder;
import com.zalviren.cover.buildsystem.model.Plugin;
import com.zalviren.cover.buildsystem.model.ProjectModule;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Supplier;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.gradle.api.Project;
import org.gradle.api.UnknownDomainObjectException;
import org.gradle.api.internal.plugins.DefaultPluginManager;
import org.gradle.api.plugins.PluginManager;
import org.gradle.api.reporting.DirectoryReport;
import org.gradle.api.reporting.Report;
import org.gradle.api.reporting.SingleFileReport;
import org.gradle.api.tasks.compile.JavaCompile;
import org.gradle.api.tasks.testing.AbstractTestTask;
import org.gradle.api.tasks.testing.Test;
import org.gradle.api.tasks.testing.TestTaskReports;
import org.gradle.plugin.use.PluginId;
import org.gradle.testing.jacoco.plugins.JacocoPlugin;
import org.gradle.testing.jacoco.plugins.JacocoPluginExtension;
import org.gradle.testing.jacoco.tasks.JacocoReport;
import org.gradle.tooling.provider.model.ToolingModelBuilder;

public class ProjectModuleModelBuilder implements ToolingModelBuilder {

  /**
   * Clients ask for the model by the fully qualified ProjectModule class name, which canBuild
   * compares against exactly.
   */
  public static final String MODEL_NAME = ProjectModule.class.getName();
  /**
   * Manifest main attribute that getVersionFromJar reads to give a plugin its version.
   */
  private static final String IMPLEMENTATION_NAME_ATTRIBUTE_KEY = "Implementation-Version";

  @Override
  public boolean canBuild(String modelName) {
    return MODEL_NAME.equals(modelName);
  }

  @Override
  public Object buildAll(String modelName, Project requestedProject) {

    // Starts from the root rather than requestedProject, so the model always covers the whole
    // build, whichever project the request came from.
    Queue<Project> projects = new LinkedList<>();
    projects.add(requestedProject.getRootProject());

    // Both maps are keyed by project directory, and their insertion order follows the
    // breadth-first visit, so a parent is recorded before its children. A second project with the
    // same directory would replace the first in modules.
    Map<File, DefaultProjectModuleBuilder> modules = new LinkedHashMap<>();
    Map<File, List<File>> moduleTree = new LinkedHashMap<>();

    // visit all modules breadth-first, starting at the root project
    while (!projects.isEmpty()) {
      Project project = projects.poll();
      // Children are queued before the current project is processed, so root r with children a and
      // b and grandchild a/c is visited r, a, b, c.
      projects.addAll(project.getChildProjects().values());

      // build known information about the current module
      DefaultProjectModuleBuilder moduleBuilder = buildModule(project);

      // name of this module based on the module's parents
      String parentName = getParentBasedModuleName(project.getParent());
      // For root r, child a and grandchild c, the parent name of c is "a", while a and r both get
      // "", because the root's own name is never part of a path.
      moduleBuilder.setParent(parentName);

      // parent based moduleName + ':' + moduleName( simpleName )
      String parentModulePath = parentName.isEmpty() ? "" : parentName + ":";
      // Gives r -> "r", a -> "a" and c -> "a:c".
      moduleBuilder.setFullName(parentModulePath + project.getName());

      // For Gradle, simpleName is same as name
      moduleBuilder.setSimpleName(project.getName());

      // build the necessary information to construct the module tree
      File location = project.getProjectDir();
      moduleBuilder.setLocation(location);
      // The root's parent location is null, and its entry under that null key is what treeify
      // later uses to clear the root's parent and make it the single root.
      File parentLocation = project.getParent() == null ? null : project.getParent().getProjectDir();
      moduleTree
          .computeIfAbsent(parentLocation, k -> new LinkedList<>())
          .add(location);

      modules.put(location, moduleBuilder);
    }

    // update modules with gradle version
    for (Map.Entry<File, DefaultProjectModuleBuilder> module : modules.entrySet()) {
      // Overwrites the per-project value set in buildModule with the requested project's Gradle
      // version, so every module reports the same one.
      module.getValue().setBuildSystemVersion(requestedProject.getGradle().getGradleVersion());
    }

    // link the modules together and build the root
    return treeify(moduleTree, modules).build();
  }

  /**
   * Recursively joins the names of project and its ancestors with ':' while leaving out the root.
   * Null or the root gives "", and a project c under a under the root gives "a:c".
   */
  private String getParentBasedModuleName(Project project) {
    String parentModulePath = "";
    if (project != null && project != project.getRootProject()) {
      parentModulePath = getParentBasedModuleName(project.getParent());
      parentModulePath = parentModulePath.isEmpty() ? "" : parentModulePath + ":";
      return parentModulePath + project.getName();
    }
    return parentModulePath;
  }

  /**
   * Works on any key type T, and here T is the project directory. Each key of moduleTree appears
   * once, so setSubModules runs at most once per parent, with the children in visit order.
   */
  private static <T> DefaultProjectModuleBuilder treeify(
      Map<T, List<T>> moduleTree, Map<T, DefaultProjectModuleBuilder> modules) {
    // construct the entire module tree
    moduleTree.forEach(
        (parent, children) -> {
          List<DefaultProjectModuleBuilder> childModules =
              children.stream()
                  .filter(modules::containsKey) // skips children without a module
                  .map(modules::get)
                  .collect(Collectors.toList());

          DefaultProjectModuleBuilder parentModelBuilder = modules.getOrDefault(parent, null);
          // only assign sub-modules if there is a parent module, otherwise the children become roots
          if (parentModelBuilder != null) {
            parentModelBuilder.setSubModules(childModules);
          } else {
            // For the root's null-key entry this turns the root's "" parent into null. Top-level
            // children keep "" as their parent and so are not taken as roots.
            childModules.forEach(child -> child.setParent(null));
          }
        });

    // find the root
    Set<DefaultProjectModuleBuilder> roots =
        modules.values().stream()
            .filter(b -> b.getParent() == null)
            .collect(Collectors.toCollection(LinkedHashSet::new));

    // The assert only runs with assertions enabled; if no builder has a null parent, get() below
    // throws NoSuchElementException.
    assert roots.size() == 1
        : "expect only a single root module when constructing a model of the gradle project";

    return roots.stream().findFirst().get();
  }

  /**
   * Gathers report directories, plugins and encoding here and delegates source-set facts to
   * QueryProjectModule. buildAll later replaces the full name set here and adds parent and
   * location.
   */
  private DefaultProjectModuleBuilder buildModule(Project project) {
    List<String> junitReportDir = getJunitReportDir(project);
    List<String> jacocoReportDir = getJacocoTestReport(project);
    List<Plugin> plugins = getPlugins(project);
    String version = project.getGradle().getGradleVersion();
    String encoding = getTestEncoding(project);
    ProjectModule query = new QueryProjectModule(project);

    return new DefaultProjectModuleBuilder()
        .setJunitReportDirectories(junitReportDir)
        .setJacocoReportDirectories(jacocoReportDir)
        .setRuntimeClasspath(query.getClasspath())
        .setJavaComplianceLevel(query.getComplianceLevel())
        .setProductionSourceDirectories(query.getProductionSources())
        .setTestSourceDirectories(query.getTestSources())
        .setProductionClasses(query.getProductionClasses())
        .setTestClasses(query.getTestClasses())
        .setProductionSourceToBuildPathMap(query.getSourceToBuildPathMap())
        .setTestSourceToBuildPathMap(query.getTestSourceToBuildPathMap())
        .setActivePlugins(plugins)
        .setBuildSystemVersion(version)
        .setEncoding(encoding)
        .setBuildSystemName("gradle")
        .setFullName(project.getName());
  }

  @Nullable
  private List<Plugin> getPlugins(Project project) {
    List<Plugin> plugins = new ArrayList<>();
    // Each applied plugin instance becomes one Plugin carrying its class name and a version, with
    // group and artifact left null.
    DefaultPluginManager manager = (DefaultPluginManager) project.getPluginManager();
    for (org.gradle.api.Plugin plugin : manager.getPluginContainer()) {
      String name = plugin.getClass().getName();
      String version;
      try {
        // JaCoCo gives the tool version configured in its extension rather than a jar version,
        // while other plugins read their jar manifest.
        Optional<String> optionalVersion =
            (plugin instanceof JacocoPlugin) ? getJacocoVersion(project) : getVersionFromJar(plugin);
        version = optionalVersion.orElse(null);
      } catch (NullPointerException ok) {
        version = null; // Hey, at least we've got the name
      }
      plugins.add(new DefaultPlugin(null, null, version, name));
    }
    return plugins;
  }

  @Nullable
  private List<Plugin> getPluginsUnstable(Project project) {
    PluginManager manager = project.getPluginManager();
    if (!(manager instanceof DefaultPluginManager)) {
      return null; // For future compatibility
    }
    if (!isDefaultPluginManagerFindPluginIdForClassAvailable()) {
      return null; // For forward compatibility
    }
    return safe(
        () ->
            project.getPlugins().stream()
                .map(
                    p -> {
                      Optional<PluginId> pluginIdForClass =
                          ((DefaultPluginManager) manager).findPluginIdForClass(p.getClass());
                      if (!pluginIdForClass.isPresent()) {
                        return null;
                      }
                      PluginId pluginId = pluginIdForClass.get();
                      String groupId = pluginId.getNamespace();
                      String artifactId = pluginId.getName();
                      Optional<String> versionFromJar = getVersionFromJar(p);
                      String version;
                      if (versionFromJar != null) {
                        version = versionFromJar.orElse(project.getGradle().getGradleVersion());
                      } else {
                        version = null;
                      }
                      return new DefaultPlugin(groupId, artifactId, version, null);
                    })
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
  }

  /**
   * Empty when the project has no JacocoPluginExtension, and also when the tool version inside it
   * is null, since map turns null into empty.
   */
  private static Optional<String> getJacocoVersion(Project project) {
    return Optional.ofNullable(
            project.getExtensions().findByType(JacocoPluginExtension.class))
        .map(JacocoPluginExtension::getToolVersion);
  }

  @Nullable
  private static Optional<String> getVersionFromJar(org.gradle.api.Plugin<?> plugin) {
    URI pluginJarLocation;
    try {
      pluginJarLocation = plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI();
    } catch (URISyntaxException ignored) {
      // the code source location is not a valid URI
      return null;
    }
    // try to read the version from the jar manifest
    try (JarFile jarFile = new JarFile(Paths.get(pluginJarLocation).toFile()); ) {
      return Optional.ofNullable(jarFile.getManifest().getMainAttributes().getValue(IMPLEMENTATION_NAME_ATTRIBUTE_KEY));
    } catch (IOException ignored) {
      // the location could not be read as a jar file
      return Optional.empty();
    }
  }

  @Nullable
  private List<String> getJunitReportDir(Project project) {
    return safe(
        () ->
            project
                .getTasks()
                .withType(Test.class).stream()
                .map(AbstractTestTask::getReports)
                .map(TestTaskReports::getJunitXml)
                .map(this::getOutput)
                .filter(Objects::nonNull)
                .map(File::getAbsolutePath)
                .collect(Collectors.toList()));
  }

  @Nullable
  private List<String> getJacocoTestReport(Project project) {
    return safe(
        () ->
            filesToPaths(
                project.getTasks().withType(JacocoReport.class).stream()
                    .map(task -> task.getReports().getXml())
                    .map(this::getOutput)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList())));
  }

  @Nullable
  private String getTestEncoding(Project project) {
    return safe(
        () ->
            project
                .getTasks()
                .withType(JavaCompile.class)
                .getByName("compileTestJava")
                .getOptions()
                .getEncoding());
  }

  @Nullable
  private List<String> filesToPaths(@Nullable Collection<File> files) {
    if (files == null) {
      return null;
    }
    return files.stream().map(File::getAbsolutePath).collect(Collectors.toList());
  }

  @Nullable
  private <R> R safe(Supplier<R> fn) {
    try {
      return fn.get();
    } catch (UnknownDomainObjectException ignored) {
      return null;
    }
  }

  /**
   * Prefers the getOutputLocation property, checked by name so the same code runs on API versions
   * that lack it, and otherwise falls back to a reflective getDestination call. Returns null when
   * neither applies or the location is unset.
   */
  private File getOutput(Report report) {
    if (report instanceof DirectoryReport && isMethodPresent(DirectoryReport.class, "getOutputLocation")) {
      return ((DirectoryReport) report).getOutputLocation().getAsFile().getOrNull();
    } else if (report instanceof SingleFileReport && isMethodPresent(SingleFileReport.class, "getOutputLocation")) {
      return ((SingleFileReport) report).getOutputLocation().getAsFile().getOrNull();
    } else if (isMethodPresent(Report.class, "getDestination")) {
      // getDestination is gone from the Gradle 8 API, so it is called reflectively.
      try {
        return (File) Report.class.getMethod("getDestination").invoke(report);
      } catch (ReflectiveOperationException e) {
        return null;
      }
    } else {
      return null;
    }
  }

  private boolean isDefaultPluginManagerFindPluginIdForClassAvailable() {
    return isMethodPresent(DefaultPluginManager.class, "findPluginIdForClass");
  }

  /**
   * Matches by name alone among public methods, inherited ones included, so any overload counts.
   */
  static boolean isMethodPresent(Class<?> clazz, String method) {
    return Arrays.stream(clazz.getMethods()).map(Method::getName).anyMatch(method::equals);
  }
}
