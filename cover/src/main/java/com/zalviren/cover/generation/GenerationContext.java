/*
 * Cancellable source of generation settings, giving the classpath and output directory and
 * accepting listeners to register.
 */
package com.zalviren.cover.generation;

import com.zalviren.cover.commons.cancellation.ICancellable;
import com.zalviren.cover.commons.classloading.Classpath;

import java.nio.file.Path;

/** GenerationContext provides settings used for test generation. */
public interface GenerationContext extends ICancellable {

  Classpath getClasspath();

  Path getOutputPath();

  void addListener(GenerationListener generationListener);
}
