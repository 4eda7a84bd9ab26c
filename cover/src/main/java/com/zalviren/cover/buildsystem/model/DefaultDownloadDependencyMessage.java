/*
 * Holds a dependency's file location with its group, artifact and version coordinates in final
 * fields set once by the constructor and read back through the getters. Jackson creates it through
 * the annotated constructor, and @JsonDeserialize directs deserialization of this type to this
 * class.
 */
package com.zalviren.cover.buildsystem.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.File;

@JsonDeserialize(as = DefaultDownloadDependencyMessage.class)
public class DefaultDownloadDependencyMessage implements DownloadDependencyMessage {

    private final File dependencyLocation;
    private final String groupId;
    private final String artifactId;
    private final String version;

    /**
     * The artifact id is bound to the JSON key artefactId, not artifactId, so input must use that
     * spelling; each value is stored as given, nulls included.
     */
    @JsonCreator
    public DefaultDownloadDependencyMessage(@JsonProperty("dependencyLocation") File dependencyLocation,
                                            @JsonProperty("groupId") String groupId,
                                            @JsonProperty("artefactId") String artifactId,
                                            @JsonProperty("version") String version) {
        this.dependencyLocation = dependencyLocation;
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    @Override
    public File getDependencyLocation() {
        return dependencyLocation;
    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    @Override
    public String getArtifactId() {
        return artifactId;
    }

    @Override
    public String getVersion() {
        return version;
    }
}
