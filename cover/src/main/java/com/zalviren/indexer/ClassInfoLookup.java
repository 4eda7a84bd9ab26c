package com.zalviren.indexer;

/**
 * An interface to find the {@link Dictionary} of a class
 */
public interface ClassInfoLookup {

  /**
   * Given {@code className} of the class, finds its {@link Dictionary}
   * @param className to be retrieved
   * @return {@link Dictionary} for the {@code className}
   */
  Dictionary findClassInfo(String className);
}
