package com.zalviren.cover.commons.reflect;

import java.nio.file.Path;

/** The module that a session writes tests for. */
public final class ModuleDescriptor {
  /** The module's name, as the session reports it. */
  public final String name;

  /** The module that the analysis engine is built for: its root directory. */
  public final String root;

  /** Where the module's tests go, which its index is read for. */
  public final Path location;

  public ModuleDescriptor(final String name, final String root, final Path location) {
    this.name = name;
    this.root = root;
    this.location = location;
  }
}
