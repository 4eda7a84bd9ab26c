package com.zalviren.cover.spring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Helper class for application properties files.
 *
 */
public final class ApplicationProperties {

    /**
     * Find the application properties files that should be used to augment a Spring context
     * instantiated for the specified profiles, on the specified classpath.
     * <p>
     * The common application.properties comes first, then, if no profiles are specified, the
     * default application-test.properties; otherwise each profile resolves to an
     * application-profile.properties file. Those properties files are searched for on the supplied
     * class loader.
     * <p>
     * @param spec a class loader configured with access to an appropriate classpath
     * @param profiles list of Spring profiles (if any) to use
     * @return List of application-*.properties files found on the class loader, or an empty list
     *         if there is no class loader
     */
    public static List<String> findPropertyFiles(ClassLoader spec, List<String> profiles) {
        // Names are built even when the loader is null. A null profile list throws here.
        List<String> names = new ArrayList<>(SpringContextCreator.propertyFileNames(profiles));
        names.addAll(propertyFileNames(profiles));
        // Without a class loader no lookup is done and the result is empty.
        return (spec == null)
                ? Collections.emptyList()
                : SpringContextCreator.existingClasspathResources(spec, names);
    }

    /**
     * Generate the application properties file names for the profiles.
     * <p>
     * If no profiles are supplied, the default name of application-test.properties is assumed.
     * Otherwise a standard application-profile.properties is built for each profile.
     *
     * @param profiles List of Spring profiles (if any)
     * @return List of application-*.properties file names for each profile
     */
    public static List<String> propertyFileNames(List<String> profiles) {
        // Example: ["dev", "qa"] gives application-dev.properties and application-qa.properties.
        // An empty list gives only application-test.properties.
        return profiles.isEmpty()
                ? Collections.singletonList("application-test.properties")
                : profiles
                .stream()
                .map(profile -> String.format("application-%s.properties", profile))
                .collect(Collectors.toList());
    }

    /**
     * Strip leading path information from each path.
     * @param paths List of path strings, each of which includes some delimited path information
     * @return List of the stripped paths
     */
    public static List<String> stripPathPrefixes(List<String> paths) {
        // Output order and size match the input, one entry per path.
        return paths.stream()
                .map(ApplicationProperties::stripPathPrefix)
                .collect(Collectors.toList());
    }

    /**
     * Strip leading path information, up to the later of the first '/' and the first ':'.
     * @param filePath Path string, including some delimited path information
     * @return the remainder of the path
     */
    public static String stripPathPrefix(String filePath) {
        // A path such as
        //   WEB-INF:classes/application-xyz.properties
        // reduces to
        //   application-xyz.properties
        return filePath.substring(
                Math.max(filePath.indexOf('/'), filePath.indexOf(':')) + 1
        );
    }
}
