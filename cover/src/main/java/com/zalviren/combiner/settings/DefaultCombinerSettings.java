package com.zalviren.combiner.settings;

import java.nio.file.Path;
import java.nio.file.Paths;

/** Test classes are found in the test output directory, one file per class. */
public final class DefaultCombinerSettings implements CombinerSettings {

  @Override
  public Path resolve(String testClassName) {
    return Paths.get(testClassName.replace('.', '/') + ".java");
  }
}
