package com.zalviren.cover.commons.system;

import com.zalviren.cover.utils.DefaultConfiguration;
import com.zalviren.cover.utils.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.annotation.Nullable;

import org.jetbrains.annotations.TestOnly;

/**
 * The static props are loaded once, at class initialization. cover.default.properties is read
 * first, then cover.properties overrides any keys it defines.
 */
public class CoverPropertiesUtils {
  private static final Properties props = new Properties();

  private static final String DEFAULT_COVER_PROPERTIES = "/cover.default.properties";
  private static final String COVER_PROPERTIES = "/cover.properties";
  private static final String UNSET_PROPERTY_MESSAGE =
      "Could not find jar in inferred location '%s'.";
  private static final String MISSING_JAR_MESSAGE =
      "Could not find jar in inferred location '%s' for '%s'.";
  private static final String RELEASE_PROPERTY = "com.zalviren.release";
  /**
   * Evaluates to "${com.zalviren.release}", the literal left behind when the build did not
   * substitute the property.
   */
  private static final String RELEASE_PROPERTY_TEMPLATE = String.format("${%s}", RELEASE_PROPERTY);
  private static final String RELEASE_PROPERTY_DEFAULT = "local";

  static {
    initialize();
  }

  /**
   * Determine the location on the file system of the named jar.
   *
   * @param jarNameProperty Name of jar file without path to find jar next to utils jar, or Property
   *     to lookup jar name which will use the fallback argument if not found.
   * @param source The class to use for determining the location of the jar.
   * @return The location of the named jar.
   * @throws IllegalArgumentException if the property value is unset or if there is a problem
   *     determining the jar location
   */
  @TestOnly
  public static URI locateJar(String jarNameProperty, Class<?> source)
      throws IllegalArgumentException {
    // Lookup order is the JVM system property, then the loaded properties, then the argument
    // itself used as a jar name beside the source class's location.
    String coverURLProperty = System.getProperty(jarNameProperty);
    if (coverURLProperty == null) {
      coverURLProperty = props.getProperty(jarNameProperty);
      if (coverURLProperty == null) {
        coverURLProperty = jarNameProperty;
      }
    }
    return locateJarUsingSourceLocation(coverURLProperty, source);
  }

  /**
   * Determine the location on the file system of the named jar.
   *
   * @param jarNameProperty Name of jar file without path to find jar next to utils jar, or Property
   *     to lookup jar name which will use the fallback argument if not found.
   * @param source The Path to the directory in which to look for the jar.
   * @return The location of the named jar.
   * @throws IllegalArgumentException if the property value is unset or if there is a problem
   *     determining the jar location
   */
  public static URI locateJar(String jarNameProperty, Path source) throws IllegalArgumentException {
    // Same lookup order as the class-based overload, but the final fallback resolves against the
    // given directory.
    String coverURLProperty = System.getProperty(jarNameProperty);
    if (coverURLProperty == null) {
      coverURLProperty = props.getProperty(jarNameProperty);
      if (coverURLProperty == null) {
        // Finally, we try to resolve the provided jar in the source directory,
        // before giving up entirely.
        final Path jarPath = source.resolve(jarNameProperty);
        if (!Files.exists(jarPath)) {
          throw new IllegalArgumentException(
              String.format(MISSING_JAR_MESSAGE, source, jarNameProperty));
        }
        return jarPath.toUri();
      }
    }

    try {
      // A configured value is first tried as a URL, such as "file:/opt/x.jar". A plain path fails
      // here and falls through to the file checks below.
      return new URL(coverURLProperty).toURI();
    } catch (MalformedURLException | URISyntaxException e) {
      // A relative path is checked against the working directory first. Only if it is not found
      // there is it resolved against source.
      File location = new File(coverURLProperty);
      if (!location.exists()) {
        // We think that the configured location isn't a URI but a name, and a jar with that name
        // should exist in the source directory, so look for that.
        final Path jarPath = source.resolve(coverURLProperty);
        if (!Files.exists(jarPath)) {
          // The message names the property, not the configured value that was looked up.
          throw new IllegalArgumentException(
              String.format(MISSING_JAR_MESSAGE, source, jarNameProperty));
        }
        return jarPath.toUri();
      }
      return Paths.get(coverURLProperty).toUri();
    }
  }

  /**
   * Determine the location on the filesystem of the named jar.
   *
   * @param jarNameProperty Name of jar file.
   * @return The location of the named jar on the file system.
   * @throws IllegalArgumentException if there is a problem determining the jar location
   */
  @TestOnly
  public static URI locateJarUsingSourceLocation(
      String jarNameProperty, @Nullable Class<?> source) throws IllegalArgumentException {
    if (source == null) {
      source = CoverPropertiesUtils.class;
    }
    // The wanted jar is expected as a sibling of the jar or directory that source was loaded from.
    URL launcherURL = source.getProtectionDomain().getCodeSource().getLocation();
    try {
      if (launcherURL == null) {
        throw new IllegalArgumentException(String.format(UNSET_PROPERTY_MESSAGE, jarNameProperty));
      }
      Path launcherPath = Paths.get(launcherURL.toURI());
      Path parent = launcherPath.getParent();
      if (parent == null) {
        throw new IllegalArgumentException(
            String.format(MISSING_JAR_MESSAGE, launcherPath, jarNameProperty));
      }
      Path jarPath = parent.resolve(jarNameProperty);
      if (!Files.exists(jarPath)) {
        throw new IllegalArgumentException(
            String.format(MISSING_JAR_MESSAGE, source, jarNameProperty));
      }
      return jarPath.toUri();
    } catch (URISyntaxException | FileSystemNotFoundException e) {
      throw new IllegalArgumentException(
          String.format("Error manipulating '%s' as a URL: %s", launcherURL, e.getMessage()), e);
    }
  }

  /** Return the value of the release type property or a default if unreplaced or unset. */
  public static String getReleaseType() {
    // Yields "local" both when the property is absent and when its value is still the unexpanded
    // template.
    return props
        .getProperty(RELEASE_PROPERTY, RELEASE_PROPERTY_DEFAULT)
        .replace(RELEASE_PROPERTY_TEMPLATE, RELEASE_PROPERTY_DEFAULT);
  }

  @SuppressFBWarnings(values = "NP_LOAD_OF_KNOWN_NULL_VALUE",
      reason = "Comes from try-catch, which handles the null correctly")
  private static void initialize() {
    try (InputStream defaultStream =
             DefaultConfiguration.class.getResourceAsStream(DEFAULT_COVER_PROPERTIES);
         InputStream stream = DefaultConfiguration.class.getResourceAsStream(COVER_PROPERTIES)) {

      // Defaults load first, so the second load replaces any matching keys.
      props.load(defaultStream);
      if (stream == null) {
        // no overriding properties available
        return;
      }
      props.load(stream);
    } catch (IOException ioe) {
      // A load failure is printed and swallowed, and props keeps whatever was read before the
      // failure.
      ioe.printStackTrace();
    }
  }
}
