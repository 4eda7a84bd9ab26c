/*
 * Finds java and javac executables under a Java home by trying fixed relative paths, covering
 * plain layouts, Windows .exe names and bundled runtime layouts. It also derives a Java home from
 * the environment or from the running JVM.
 */
package com.zalviren.cover.commons.system;

import com.zalviren.cover.utils.DefaultConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.SystemUtils;

public final class JavaLocator {

  /**
   * Order matters: findJava returns the first candidate that exists, so bin/java wins over any jbr
   * location.
   */
  private static final String[] javaExecutables = {
    "bin/java",
    "bin/java.exe",
    "jbr/bin/java", // Jetbrains runtime
    "jbr/bin/java.exe", // Jetbrains runtime
    "jbr/Contents/Home/bin/java" // Mac version of Jetbrains runtime
  };

  private static final String[] javacExecutables = {
    "bin/javac",
    "bin/javac.exe",
    "jbr/bin/javac", // Jetbrains runtime
    "jbr/bin/javac.exe", // Jetbrains runtime
    "jbr/Contents/Home/bin/javac" // Mac version of Jetbrains runtime
  };

  public static Optional<Path> findJava(Path javaHomePath) {
    for (String java : javaExecutables) {
      Path javaPath = javaHomePath.resolve(java);
      if (Files.exists(javaPath)) return Optional.of(javaPath);
    }
    return Optional.empty();
  }

  public static Optional<Path> findJavac(Path javaHomePath) {
    for (String javac : javacExecutables) {
      Path javacPath = javaHomePath.resolve(javac);
      if (Files.exists(javacPath)) return Optional.of(javacPath);
    }
    return Optional.empty();
  }

  /**
   * Unlike findJavac, this lists every candidate path in array order without checking that it
   * exists.
   */
  public static List<Path> resolveJavacPaths(Path javaHomePath) {
    return Stream.of(javacExecutables).map(javaHomePath::resolve).collect(Collectors.toList());
  }

  /** Return the Java home from the environment - else an empty optional. */
  public static Optional<Path> javaHomeFromEnv() {
    // The variable name comes from DefaultConfiguration, and the value is not checked for
    // existence.
    String eJavaHome = System.getenv(DefaultConfiguration.JAVA_HOME_ENVVAR);
    if (eJavaHome == null) return Optional.empty();
    return Optional.of(Paths.get(eJavaHome));
  }

  /** Return the JavaHome from system properties - else an empty optional. */
  public static Optional<Path> javaHomeFromSystem() {
    Path sJavaHome = SystemUtils.getJavaHome().toPath();
    if (sJavaHome == null) return Optional.empty();
    // A home whose last path element is jre, e.g. /opt/jdk8/jre, is replaced by its parent
    // /opt/jdk8; endsWith compares whole name elements, so /opt/myjre is kept as is.
    if (sJavaHome.endsWith("jre")) {
      return Optional.of(sJavaHome.getParent());
    }
    return Optional.of(sJavaHome);
  }
}
