package com.zalviren.tir2jdt;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The simple names that a generated test class uses, each with the package it is imported from. A
 * simple name that two packages register cannot be imported: {@link TypeNameResolver} then writes
 * every use of it in full.
 */
public final class ImportCollector {

  /** The package that registered a simple name first. */
  public static final class ImportEntry {
    public final String packageName;
    /** Set once another package registers the same simple name. */
    public boolean used;

    ImportEntry(final String packageName) {
      this.packageName = packageName;
    }
  }

  private final Map<String, ImportEntry> entries = new LinkedHashMap<>();
  private final Set<String> packages = new LinkedHashSet<>();

  /**
   * Registers a type by its qualified name: "java.util.Map" registers Map from java.util. A nested
   * type is registered with its enclosing type as the qualifier.
   */
  public void addType(final String qualifiedName) {
    final int dot = qualifiedName.lastIndexOf('.');
    final String qualifier = dot == -1 ? "" : qualifiedName.substring(0, dot);
    final String simpleName = qualifiedName.substring(dot + 1);
    final ImportEntry entry = entries.get(simpleName);
    if (entry == null) {
      entries.put(simpleName, new ImportEntry(qualifier));
    } else if (!entry.packageName.equals(qualifier)) {
      entry.used = true;
    }
  }

  public void addOptionalType(final Optional<String> qualifiedName) {
    qualifiedName.ifPresent(this::addType);
  }

  /**
   * Registers the top-level class of a class, which is what an import names: arrays register their
   * element class and Map.Entry registers Map.
   */
  public void addClass(final Class<?> theClass) {
    Class<?> type = theClass;
    while (type.isArray()) {
      type = type.getComponentType();
    }
    while (type.getEnclosingClass() != null) {
      type = type.getEnclosingClass();
    }
    if (!type.isPrimitive()) {
      addType(type.getName());
    }
  }

  /** Registers a package whose classes the test uses. */
  public void addPackage(final String packageName) {
    packages.add(packageName);
  }

  /** @return the entry of a simple name, or null if no type of that name was registered */
  @Nullable
  public ImportEntry entryFor(final String simpleName) {
    return entries.get(simpleName);
  }
}
