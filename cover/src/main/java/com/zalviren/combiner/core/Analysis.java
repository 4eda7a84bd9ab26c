package com.zalviren.combiner.core;

import com.zalviren.combiner.changes.SourceFile;

/** What a class task does with the tests written for its class: merges them into a test file. */
@FunctionalInterface
public interface Analysis {

  /**
   * Merges the tests into the source file of the named test class.
   *
   * @param testClassName the qualified name of the test class
   * @return the test source file with the tests merged in; writing it is the caller's
   */
  SourceFile apply(String testClassName);
}
