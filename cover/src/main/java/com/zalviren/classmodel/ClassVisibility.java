package com.zalviren.classmodel;

import com.zalviren.indexer.ClassRepository;
import com.zalviren.cover.logging.LoggerFactory;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * A class's visibility is its own modifier merged with that of every enclosing class. Results are
 * cached per name until clearCache.
 */
public class ClassVisibility {
    private static final Logger logger = LoggerFactory.getLogger(ClassVisibility.class);

    private final Map<String,Visibility> visibilityCache = new HashMap<>();
    private final ClassRepository repository;

    public ClassVisibility(ClassRepository repository) {
        this.repository = repository;
    }

    private Visibility resolveVisibility(final String className) {
        // Check cache
        final Visibility fromCache = visibilityCache.get(className);
        if (fromCache != null) {
            return fromCache;
        }

        // Compute visibility
        final Function<String,Visibility> computation = targetClassName -> {
            final ClassInfo hostInfo = repository.getClassInfo(targetClassName);
            // Checked by dotted name, and PUBLIC even when the repository has no entry for it.
            if (className.equals("java.lang.Object")) {
                return Visibility.PUBLIC;
            }
            // A class unknown to the repository is treated as PRIVATE, i.e. inaccessible.
            if (hostInfo == null || Modifier.isPrivate(hostInfo.modifiers)) {
                return Visibility.PRIVATE;
            }
            Visibility baseVisibility;
            if (Modifier.isPublic(hostInfo.modifiers)) {
                baseVisibility = Visibility.PUBLIC;
            } else {
                baseVisibility = Visibility.PACKAGE;
            }
            // Recursion stops at a top-level class (outerClass null). A public class nested in a
            // package-visible one resolves to PACKAGE.
            if (hostInfo.outerClass != null) {
                baseVisibility = baseVisibility.merge(resolveVisibility(hostInfo.outerClass));
            }
            return baseVisibility;
        };
        final Visibility result = computation.apply(className);
        visibilityCache.put(className, result);
        return result;
    }

    public final boolean isPublic (final String className) {
        return resolveVisibility(className) == Visibility.PUBLIC;
    }

    public final boolean isNotPrivate (final String className) {
        return resolveVisibility(className) != Visibility.PRIVATE;
    }

    /**
     * Tests whether the given name can be imported in a Java program in the
     * supplied package name and compile. If the name is not public, but still
     * possible it will therefore be 'package protected' for the given
     * {@code packageName}.
     *
     * @param internalClassName
     *            the internal name (e.g. foo.baz.Foo$Bar) for a class to
     *            consider.
     * @param packageName
     *            the package to lookup {@code name} in.
     * @return {@code true} if the class is accessible from the given package.
     */
    public final boolean isAccessible(final String internalClassName, final String packageName) {
        // Null names are rejected up front rather than cached.
        Objects.requireNonNull(internalClassName);
        Objects.requireNonNull(packageName);
        // all public classes are accessible everywhere
        if (isPublic(internalClassName)) {
            return true;
        }
        // only level remaining is 'package' protected - either a private class
        // or non-public without a private ancestor.
        if (!isNotPrivate(internalClassName)) {
            return false;
        }
        // as 'package' protected case, only accessible in same package.
        return isInPackage(internalClassName, packageName);
    }

    /** Flush the cached visibilities */
    public final void clearCache() {
        visibilityCache.clear();
    }

    /**
     * Dotted names only; true only for direct members. With "a.b": "a.b.C" is true, "a.b.c.D" is
     * false (subpackage), "a.bc.D" is false (no '.' after the prefix), and "a.b." is false
     * (nothing follows the dot).
     */
    public static boolean isInPackage(String name, String packageName) {
        if (name.isEmpty()) {
            return false;
        }
        if (packageName.isEmpty()) {
            // i.e. accessing a name from the empty package:
            // only names without a package qualify
            return !name.contains(".");
        }
        // The character right after the package prefix must be '.', and at least one character
        // must follow it.
        int length = packageName.length();
        if (!(name.startsWith(packageName)
                && name.length() > length + 1
                && name.charAt(length) == '.')) {
            return false;
        }
        if (name.indexOf('.', length + 1) != -1) {
            // does contain a trailing '.' so is
            // in a subpackage of packageName
            return false;
        }
        return true;
    }
}
