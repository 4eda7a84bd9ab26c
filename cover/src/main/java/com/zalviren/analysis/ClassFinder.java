package com.zalviren.analysis;

import com.zalviren.cover.commons.reflect.ClassName;

import java.util.List;
import java.util.function.Predicate;

/** Finds the classes that a class path holds, by name. */
public interface ClassFinder {
  /**
   * Lists the classes whose binary name the filter accepts.
   *
   * @param filter filter on binary class names such as {@code java.util.Map$Entry}
   * @return the accepted names, in no particular order
   */
  List<String> findClasses(Predicate<String> filter);

  /**
   * Whether the class exists and code in the given package can use it.
   *
   * @param className the class
   * @param packageName the package of the code that uses it
   * @return {@code true} if the class is there and accessible from the package
   */
  boolean isAvailable(ClassName className, String packageName);
}
