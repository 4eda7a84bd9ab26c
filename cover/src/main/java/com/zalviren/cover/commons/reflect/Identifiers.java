package com.zalviren.cover.commons.reflect;

import com.zalviren.cover.utils.TextUtils;

import javax.lang.model.SourceVersion;

/** Java identifiers made from names. */
public final class Identifiers {

  private Identifiers() {}

  /** @return whether the name is a Java keyword or literal, such as "class" or "null" */
  public static boolean isReserved(String name) {
    return SourceVersion.isKeyword(name);
  }

  /**
   * The leading capitals of a class name are lower-cased, except the one that starts the next
   * word: "Foo" gives "foo", "URLConnection" gives "urlConnection". A reserved result gets a
   * "result" prefix, so "Package" gives "resultPackage".
   */
  public static String toVariableName(String className) {
    String name = TextUtils.lowercaseLeadingCapitals(className);
    return isReserved(name) ? "result" + TextUtils.uppercaseFirst(name) : name;
  }
}
