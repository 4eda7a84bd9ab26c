package com.zalviren.cover.commons.dependency;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Objects;

/**
 * A library at a version: the display name, Maven coordinates and the build context where the
 * project needs it, as {@link DependencyType#makeDependency(Semver)} makes it.
 */
public final class Dependency {
  private final String name;
  private final String groupId;
  private final String artifactId;
  private final Semver version;
  private final BuildContext buildContext;

  @JsonCreator
  public Dependency(
      @JsonProperty("name") String name,
      @JsonProperty("groupId") String groupId,
      @JsonProperty("artifactId") String artifactId,
      @JsonProperty("version") Semver version,
      @JsonProperty("buildContext") BuildContext buildContext) {
    this.name = name;
    this.groupId = groupId;
    this.artifactId = artifactId;
    this.version = version;
    this.buildContext = buildContext;
  }

  public String getName() {
    return name;
  }

  public String getGroupId() {
    return groupId;
  }

  public String getArtifactId() {
    return artifactId;
  }

  public Semver getVersion() {
    return version;
  }

  public BuildContext getBuildContext() {
    return buildContext;
  }

  /** The same library at another version. */
  public Dependency withVersion(Semver version) {
    return new Dependency(name, groupId, artifactId, version, buildContext);
  }

  /** Whether moving from this dependency to the other one raises the version. */
  public boolean isUpgrade(Dependency other) {
    return other.version.isGreaterThan(version);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Dependency)) {
      return false;
    }
    Dependency that = (Dependency) other;
    return groupId.equals(that.groupId)
        && artifactId.equals(that.artifactId)
        && Objects.equals(version, that.version)
        && buildContext == that.buildContext;
  }

  @Override
  public int hashCode() {
    return Objects.hash(groupId, artifactId, version, buildContext);
  }

  /** For example {@code org.mockito:mockito-core:4.11.0}. */
  @Override
  public String toString() {
    return groupId + ":" + artifactId + ":" + version;
  }
}
