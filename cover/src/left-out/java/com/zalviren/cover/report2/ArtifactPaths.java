package com.zalviren.cover.report2;

import com.zalviren.cover.commons.paths.artifact.ArtifactDescriptor;
import com.zalviren.cover.logging.LoggerFactory;

import java.nio.file.Path;

import org.slf4j.Logger;

/** Utility to map artifact descriptors to other useful objects */
public class ArtifactPaths {
  private static final Logger logger = LoggerFactory.getLogger(ArtifactPaths.class);

  /**
   * Returns the descriptor's path field as it is, without resolving it.
   */
  private static Path pathOf(ArtifactDescriptor artifact) {
    return artifact.path;
  }
}
