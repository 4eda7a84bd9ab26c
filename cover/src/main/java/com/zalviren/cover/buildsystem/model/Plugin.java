/*
 * Describes a build plugin by group, artefact, version and class name, each possibly null, for
 * Jackson to read and write polymorphically.
 */
package com.zalviren.cover.buildsystem.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.annotation.Nullable;

/**
 * JSON without a "__type" property is read as DefaultPlugin.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, property = "__type", defaultImpl = DefaultPlugin.class)
@JsonSubTypes({
    @JsonSubTypes.Type(DefaultPlugin.class)
})
public interface Plugin {

  @Nullable
  String getGroupId();

  @Nullable
  String getArtefactId();

  @Nullable
  String getVersion();

  @Nullable
  String getPluginClassName();
}
