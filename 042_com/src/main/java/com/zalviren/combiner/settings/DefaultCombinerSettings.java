package com.zalviren.combiner.settings;

import com.zalviren.cover.utils.DefaultConfiguration;

import java.nio.file.Path;

/** Test classes are found in the default test source directory, one file per class. */
public final class DefaultCombinerSettings implements CombinerSettings {

  @Override
  public Path resolve(String testClassName) {
    return DefaultConfiguration.TEST_OUTPUT_DIRECTORY
        .resolve(testClassName.replace('.', '/') + ".java");
  }
}
