package com.zalviren.cover.commons.system;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public final class CoverJarLocator {
  /** Properties bundled with the jar, overridden by cover.properties when present. */
  private static final Properties properties = new Properties();

  static {
    // Result is discarded; the call has no effect on the loaded properties.
    String.format("${%s}", "com.zalviren.release");
    try (InputStream defaultsInputStream =
            CoverJarLocator.class.getResourceAsStream("/cover.default.properties");
        InputStream propertiesInputStream =
            CoverJarLocator.class.getResourceAsStream("/cover.properties")) {
      properties.load(defaultsInputStream);
      // Loaded after the defaults so that keys in cover.properties replace the bundled values.
      if (propertiesInputStream != null) {
        properties.load(propertiesInputStream);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  /**
   * Resolve a jar to a URI. The jar name is read from the system property or the bundled
   * properties; it is tried as a URL, then as a path, then relative to the given folder. Without
   * a jar name the property name itself is resolved against the given folder.
   */
  public static URI resolveJar(String property, Path diffbluePath) {
    // A system property of the same name takes precedence over both properties files.
    String jarName =
        System.getProperty(property) == null
            ? properties.getProperty(property)
            : System.getProperty(property);
    if (jarName == null) {
      Path jarPath = diffbluePath.resolve(property);
      if (!Files.exists(jarPath))
        throw new IllegalArgumentException(
            String.format(
                "Could not find jar in inferred location '%s' for '%s'.", diffbluePath, property));
      return jarPath.toUri();
    }
    try {
      // A plain file name has no URL scheme, so it throws here and falls through to the file
      // lookups.
      return new URL(jarName).toURI();
    } catch (MalformedURLException | URISyntaxException urlException) {
      File jarFile = new File(jarName);
      if (!jarFile.exists()) {
        // Only when the name does not exist relative to the working directory is it looked up
        // under diffbluePath.
        Path jarPath = diffbluePath.resolve(jarName);
        if (!Files.exists(jarPath))
          throw new IllegalArgumentException(
              String.format(
                  "Could not find jar in inferred location '%s' for '%s'.",
                  diffbluePath, property));
        return jarPath.toUri();
      }
      return Paths.get(jarName).toUri();
    }
  }
}
