package com.zalviren.advice;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The classes of the project under test, read from their class files through a class loader. Each
 * class is read once.
 */
public class ClassHierarchy {

  private final ClassLoader classLoader;

  private final Map<String, Optional<ProjectClassNode>> classes = new HashMap<>();

  public ClassHierarchy(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  /**
   * Finds a class by its binary name ({@code a.b.C$D}) or internal name ({@code a/b/C$D}).
   */
  public final synchronized Optional<ProjectClassNode> find(String className) {
    return classes.computeIfAbsent(className.replace('.', '/'), this::read);
  }

  /** Same as {@link #find(String)}. */
  public final Optional<ProjectClassNode> findClass(String binaryClassName) {
    return find(binaryClassName);
  }

  private Optional<ProjectClassNode> read(String internalName) {
    try (InputStream in = classLoader.getResourceAsStream(internalName + ".class")) {
      return in == null ? Optional.empty() : Optional.of(ProjectClassNode.read(in.readAllBytes()));
    } catch (IOException e) {
      return Optional.empty();
    }
  }
}
