package com.zalviren.cover.buildsystem.model;

import java.io.File;

/**
 * This message represents a request for a dependency artifact to be downloaded.
 */
public interface DownloadDependencyMessage extends Message {
  /**
   * Target location of the artifact named by the group, artifact and version below.
   */
  File getDependencyLocation();
  String getGroupId();
  String getArtifactId();
  String getVersion();
}
