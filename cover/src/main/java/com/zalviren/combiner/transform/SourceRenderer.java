package com.zalviren.combiner.transform;

/** Renders the names used in generated test sources. */
public final class SourceRenderer {

  private SourceRenderer() {}

  /** The qualified name of a class in a package; the simple name in the default package. */
  public static String qualify(String packageName, String simpleName) {
    return packageName.isEmpty() ? simpleName : packageName + "." + simpleName;
  }
}
