package com.zalviren.cover.commons.classloading;

import com.zalviren.cover.logging.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * A class used to lookup classes by name and cache the results, returning null if a class could not be resolved.
 */
public class ClassResolver {
    private static final Logger logger = LoggerFactory.getLogger(ClassResolver.class);

    private ClassLoader loader;
    private boolean initialized = false;
    /**
     * Counts cache hits, including lookups that hit a cached failure.
     */
    private int hits = 0;

    /**
     * Memoize symbol loads to avoid having to perform expensive retries in the same Class Loader
     * <p>
     * Associated missing classes with MissingClassMarker as a value.
     */
    private Map<String, Class<?>> classCache = new LinkedHashMap<>();

    /**
     * Its Class object is the value stored for names that failed to load, so a null from the map
     * means the name was never tried.
     */
    private static class MissingClassMarker {
    }

    /**
     * Construct a helper object to lookup a class and cache the results.
     *
     * @param loader the class loader to use
     * @param initialized ignored, classes are loaded without initialization
     */
    private ClassResolver(ClassLoader loader, boolean initialized) {
        // The argument is ignored and classes are always loaded without running static
        // initializers.
        this.loader = loader;
        this.initialized = false;
    }

    /**
     * Construct a helper object to lookup a class and cache the results.
     *
     * @param loader the class loader to use
     */
    public ClassResolver(ClassLoader loader) {
        this(loader, false);
    }

    /**
     * Lookup a class, return null if it is not found or had a linker error.
     *
     * @param name the name of the class to load
     * @return the class that was loaded (which might be reused if the class was loaded in the past)
     *
     */
    @Nullable
    public final Class<?> loadClass(String name) {
        Class<?> stored = classCache.get(name);
        // Identity comparison against the marker class distinguishes a cached failure from a real
        // class.
        if (stored == MissingClassMarker.class) {
            hits += 1;
            return null;
        } else if (stored != null) {
            hits += 1;
            return stored;
        }

        try {
            // With initialize false, errors raised by static initializers do not occur here.
            // LinkageError covers NoClassDefFoundError and similar link failures.
            Class<?> newlyLoadedClass = Class.forName(name, initialized, loader);
            this.classCache.put(name, newlyLoadedClass);
            return newlyLoadedClass;
        } catch (ClassNotFoundException | LinkageError e) {
            logger.debug("Unable to load class {}: {} {}", name, e.getClass().getSimpleName(), e.getMessage());
            // Failures are cached, so later lookups of the same name return null without retrying,
            // even if the class could load later.
            this.classCache.put(name, MissingClassMarker.class);
            return null;
        }
    }
}
