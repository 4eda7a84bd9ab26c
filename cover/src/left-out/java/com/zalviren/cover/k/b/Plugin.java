/*
 * Immutable, serializable record of a plugin's group id, artefact id, version and class name, each
 * possibly null. With no equals or hashCode override, two plugins are equal only when they are the
 * same instance, which also decides how plugin lists compare in DefaultProjectModule.equals.
 */
package com.zalviren.cover.k.b;

import java.io.Serializable;

import javax.annotation.Nullable;

public final class Plugin implements Serializable {
  @Nullable private final String groupId;
  @Nullable private final String artefactId;
  @Nullable private final String version;
  @Nullable private final String pluginClassName;

  public Plugin(
      @Nullable String groupId,
      @Nullable String artefactId,
      @Nullable String version,
      @Nullable String pluginClassName) {
    this.groupId = groupId;
    this.artefactId = artefactId;
    this.version = version;
    this.pluginClassName = pluginClassName;
  }

  @Nullable
  public final String getGroupId() {
    return this.groupId;
  }

  @Nullable
  public final String getArtefactId() {
    return this.artefactId;
  }

  @Nullable
  public final String getVersion() {
    return this.version;
  }

  @Nullable
  public final String getPluginClassName() {
    return this.pluginClassName;
  }

  @Override
  public final String toString() {
    // Null fields print inside the quotes, for example groupId='null'.
    final StringBuilder sb = new StringBuilder("Plugin{");
    sb.append("groupId='").append(this.groupId).append('\'');
    sb.append(", artefactId='").append(this.artefactId).append('\'');
    sb.append(", version='").append(this.version).append('\'');
    sb.append(", pluginClassName='").append(this.pluginClassName).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
