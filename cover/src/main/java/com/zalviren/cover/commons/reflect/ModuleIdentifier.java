package com.zalviren.cover.commons.reflect;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Class used to identify a Java module in a serialisation-safe form.
 */
public class ModuleIdentifier implements Serializable, Comparable<ModuleIdentifier> {
  /**
   * Modules are ordered by project, then name, with nulls first at both levels. The public fields
   * may be null, for example after the no-arg constructor. projectLocationHash is ignored, which
   * matches equals.
   */
  private static final Comparator<ModuleIdentifier> COMPARE = Comparator
    .nullsFirst(Comparator.comparing((ModuleIdentifier m) -> m.project, Comparator.nullsFirst(String::compareTo))
      .thenComparing(m -> m.name, Comparator.nullsFirst(String::compareTo)));

  /**
   * Changing this value makes instances serialized earlier fail to deserialize.
   */
  private static final long serialVersionUID = -1877550645840852488L;

  /**
   * Java module name, which should be unique within a project.
   */
  public String name;

  /**
   * Project location in the form of an URI. Enables to disambiguate modules with identical name across different
   * projects.
   */
  public String project;

  /**
   * The hash of the containing project.
   */
  @Nullable
  public String projectLocationHash;

  /**
   * All fields start as null. compareTo and equals tolerate that.
   */
  public ModuleIdentifier() {
  }

  public ModuleIdentifier(String name, Path project) {
    this(name, project, null);
  }

  /**
   * Construct a new module identifier.
   *
   * @param name                  Name of the module.
   * @param project               Location of the containing project in the file system.
   * @param projectLocationHash   Hash of the project's location.
   */
  public ModuleIdentifier(String name, Path project, @Nullable String projectLocationHash) {
    this.name = name;
    // A null project throws here. toUri() yields an absolute URI, so a relative path is resolved
    // against the working directory first.
    this.project = project.toUri().toString();
    this.projectLocationHash = projectLocationHash;
  }

  @Override
  public int compareTo(ModuleIdentifier o) {
    return COMPARE.compare(this, o);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    ModuleIdentifier other = (ModuleIdentifier) obj;
    // projectLocationHash is excluded, so identifiers that differ only in the hash are equal and
    // hash alike.
    return Objects.equals(name, other.name) && Objects.equals(project, other.project);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, project);
  }
}
