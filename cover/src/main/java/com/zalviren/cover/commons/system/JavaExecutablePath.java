/*
 * Finds the java and javac executables under a given Java home, and finds candidate Java home
 * directories from the environment or the running JVM. Each lookup tries a fixed list of relative
 * paths and returns the first that exists. getCheckedJavacPaths gives the full candidate list so
 * callers can report where they looked.
 */
package com.zalviren.cover.commons.system;

import com.zalviren.cover.utils.DefaultConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.SystemUtils;

public final class JavaExecutablePath {

    private JavaExecutablePath() {

    }

    /**
     * Order sets precedence: the standard bin layout is tried before the bundled "jbr" layouts,
     * and the first path that exists wins.
     */
    private static final String[] relativeJavaPaths = new String[]{
            "bin/java",
            "bin/java.exe",
            "jbr/bin/java", //JetBrains patch Linux
            "jbr/bin/java.exe", //JetBrains patch Win
            "jbr/Contents/Home/bin/java" //JetBrains patch Mac
    };

    private static final String[] relativeJavacPaths = new String[]{
            "bin/javac",
            "bin/javac.exe",
            "jbr/bin/javac",
            "jbr/bin/javac.exe",
            "jbr/Contents/Home/bin/javac"
    };

    public static Optional<Path> getJava(Path javaHome) {
        for (String relativePath : relativeJavaPaths) {
            final Path resolved = javaHome.resolve(relativePath);
            if (Files.exists(resolved)) {
                return Optional.of(resolved);
            }
        }
        return Optional.empty();
    }

    public static Optional<Path> getJavac(Path javaHome) {
        for (String relativePath : relativeJavacPaths) {
            final Path resolved = javaHome.resolve(relativePath);
            if (Files.exists(resolved)) {
                return Optional.of(resolved);
            }
        }
        return Optional.empty();
    }

    /**
     * Resolves every javac candidate whether or not it exists, in the same order getJavac tries
     * them.
     */
    public static List<Path> getCheckedJavacPaths(Path javaHome) {
        return Stream.of(relativeJavacPaths)
                .map(javaHome::resolve)
                .collect(Collectors.toList());
    }

    public static Optional<Path> getJdkHomeFromEnvironmentVariable() {
        // The variable name comes from DefaultConfiguration; an unset variable gives empty, but an
        // existing-but-wrong path is returned as is.
        final String javaHome = System.getenv(DefaultConfiguration.JAVA_HOME_ENVVAR);
        if (null == javaHome) {
            return Optional.empty();
        } else {
            return Optional.of(Paths.get(javaHome));
        }
    }

    public static Optional<Path> getJdkHomeFromSystemProperty() {
        // SystemUtils reads the java.home property of the running JVM.
        final Path javaHome = SystemUtils.getJavaHome().toPath();
        if (javaHome == null) {
            return Optional.empty();
        } else if (javaHome.endsWith("jre")) {
            return Optional.of(javaHome.getParent());
        } else {
            return Optional.of(javaHome);
        }
    }
}
