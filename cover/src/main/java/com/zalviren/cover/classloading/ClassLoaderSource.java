package com.zalviren.cover.classloading;

import com.zalviren.analysis.ClassFinder;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.ClassName;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * Class loader of the code under test that also finds, by name, the classes its class path holds
 * (the Java class library's included).
 */
public final class ClassLoaderSource extends CodeUnderTestClassLoader implements ClassFinder {
  private final com.zalviren.analysis.Classpath classes;

  public ClassLoaderSource(final Classpath classpath, @Nullable final ClassLoader parent) {
    super(classpath.toUrls(), parent);
    this.classes = new com.zalviren.analysis.Classpath(classpath);
  }

  @Override
  public List<String> findClasses(final Predicate<String> filter) {
    return classes.findClasses(filter);
  }

  @Override
  public boolean isAvailable(final ClassName className, final String packageName) {
    return classes.isAvailable(className, packageName);
  }
}
