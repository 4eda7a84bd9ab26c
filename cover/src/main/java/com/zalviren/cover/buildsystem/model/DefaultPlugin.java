/*
 * Value object describing a build plugin by group id, artefact id, version and plugin class name,
 * any of which may be null. Jackson builds it through the annotated constructor from the keys
 * groupId, artefactId, version and pluginClassName. Equality and hashing use all four fields, and
 * every field is a String, which fits the Serializable marker.
 */
package com.zalviren.cover.buildsystem.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nullable;

public class DefaultPlugin implements Plugin, Serializable {

    @Nullable
    private final String groupId;
    @Nullable
    private final String artefactId;
    @Nullable
    private final String version;
    @Nullable
    private final String pluginClassName;

    @JsonCreator
    public DefaultPlugin(@Nullable @JsonProperty("groupId") String groupId,
                         @Nullable @JsonProperty("artefactId") String artefactId,
                         @Nullable @JsonProperty("version") String version,
                         @Nullable @JsonProperty("pluginClassName") String pluginClassName) {
        this.groupId = groupId;
        this.artefactId = artefactId;
        this.version = version;
        this.pluginClassName = pluginClassName;
    }

    @Nullable
    @Override
    public String getGroupId() {
        return groupId;
    }

    @Nullable
    @Override
    public String getArtefactId() {
        return artefactId;
    }

    @Nullable
    @Override
    public String getVersion() {
        return version;
    }

    @Nullable
    @Override
    public String getPluginClassName() {
        return pluginClassName;
    }

    @Override
    public String toString() {
        // Null fields print as the text null inside quotes, for example groupId='null'.
        return "Plugin{" +
                "groupId='" + groupId + '\'' +
                ", artefactId='" + artefactId + '\'' +
                ", version='" + version + '\'' +
                ", pluginClassName='" + pluginClassName + "\'}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof check lets a subclass instance compare equal to a DefaultPlugin holding
        // the same four values.
        if (!(o instanceof DefaultPlugin)) {
            return false;
        }
        DefaultPlugin that = (DefaultPlugin) o;
        return Objects.equals(getGroupId(), that.getGroupId()) &&
                Objects.equals(getArtefactId(), that.getArtefactId()) &&
                Objects.equals(getVersion(), that.getVersion()) &&
                Objects.equals(getPluginClassName(), that.getPluginClassName());
    }

    @Override
    public int hashCode() {
        // Hashes the same four values that equals compares, so equal plugins get equal hash codes.
        return Objects.hash(getGroupId(), getArtefactId(), getVersion(), getPluginClassName());
    }
}
