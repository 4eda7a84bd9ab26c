package com.zalviren.cover.commons.classloading;

import com.zalviren.cover.logging.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;

/**
 * {@link SafeCachedClassResolver} provides caching support for {@link Class#forName(String,
 * boolean, ClassLoader)}, returning null instead of throwing when resolution fails. It also avoids
 * repeating earlier class resolution attempts. This class is not thread safe.
 */
public class SafeCachedClassResolver {
  private static final Logger logger = LoggerFactory.getLogger(SafeCachedClassResolver.class);
  private ClassLoader classLoader;

  /**
   * This is a sentinel cached for failed lookups, because a null from the map means the name was
   * never tried.
   */
  private static class StubClass {}

  /**
   * The cache is unbounded, with one entry per distinct name for successes and failures alike.
   */
  private Map<String, Class<?>> classCache = new LinkedHashMap<>();
  /** Initialize classes during {@link Class#forName(String, boolean, ClassLoader)} */
  private boolean initialize = false;

  /**
   * This counts answers served from the cache, of either kind.
   */
  private int cacheHits = 0;

  /**
   * Constructor for the {@link SafeCachedClassResolver#SafeCachedClassResolver(ClassLoader)}
   * with default value for initialize being false
   * @param classLoader to use for {@link Class#forName(String, boolean, ClassLoader)}
   */
  public SafeCachedClassResolver(ClassLoader classLoader) {
    this(classLoader, false);
  }

  /**
   * Construct a {@link SafeCachedClassResolver}
   * @param classLoader to use for {@link Class#forName(String, boolean, ClassLoader)}
   * @param initialize to use for {@link Class#forName(String, boolean, ClassLoader)}
   */
  public SafeCachedClassResolver(ClassLoader classLoader, boolean initialize) {
    this.classLoader = classLoader;
    this.initialize = initialize;
  }

  /**
   * Resolves a class, using the cache of previous resolution attempts
   * @param className to be resolved
   * @return Class<?> class object matching className or null if not resolvable
   */
  @Nullable
  public Class<?> forName(String className) {
    Class<?> clazz = classCache.get(className);

    // This must be checked before the non-null case, or the sentinel would be returned as a real
    // class.
    if (clazz == StubClass.class) {
      cacheHits++;
      return null;
    }

    if (clazz != null) {
      cacheHits++;
      return clazz;
    }

    try {
      // When initialize is true, static initializers run during this call.
      clazz = Class.forName(className, initialize, classLoader);
      classCache.put(className, clazz);
      return clazz;
    } catch (ClassNotFoundException | LinkageError e) {
      logger.trace(
          "Can't load class {} reason {}:{}", className, e.getClass().getSimpleName(), e.getMessage());
      // LinkageError covers NoClassDefFoundError and ExceptionInInitializerError. Failures are
      // cached, so this resolver never retries the name.
      classCache.put(className, StubClass.class);
      return null;
    }
  }

  /**
   * Internal test oriented method to access the cache hits count
   * @return cache hits number
   */
  @VisibleForTesting
  int getCacheHits() {
    return cacheHits;
  }
}
