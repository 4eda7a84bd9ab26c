package com.zalviren.combiner.settings;

import java.nio.file.Path;

/** Where the combiner finds the test source file that a test class is merged into. */
public interface CombinerSettings {

  /** The source file of the test class with the given qualified name, in the test directory. */
  Path resolve(String testClassName);
}
