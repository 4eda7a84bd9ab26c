package com.zalviren.cover.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;

/**
 * Launch the Cover jar by loading it in a class loader and invoking the main method.
 *
 * <p>The Cover jar is searched for by internal mechanisms to derive a sane default from this
 * launcher's position. This search can be overridden by a property passed to the JVM: {@value
 * COVER_JAR_PATH_PROPERTY}.
 *
 * <p>The entry-point class in the Cover jar is found by the {@code Main-Class} property of the jar
 * manifest. To override the entry point it can be passed as a property to the JVM: {@value
 * ENTRYPOINT_PROPERTY}.
 */
public class Launcher {

  /**
   * A property that can be passed to the JVM to customize the location of the Cover jar.
   *
   * <p>An optional scheme can be specified in URL format. If the scheme is {@code file:} it can be
   * omitted and a relative path can be provided.
   */
  public static final String COVER_JAR_PATH_PROPERTY = "cover.jar.path";

  /** A property that can be passed to the JVM to specify the entry-point class in the Cover jar. */
  public static final String ENTRYPOINT_PROPERTY = "cover.main.class";

  /** Launch Cover bypassing the system class loader. */
  public static void main(String[] args) {
    // Exit code 0 after Cover's main returns, 1 on any failure. A LauncherException prints only
    // its message; any other throwable gets a full dump.
    try {
      URL coverJar = locateCoverJar();
      String entryPoint = locateEntryPoint(coverJar);

      invokeMainMethod(coverJar, entryPoint, args);

      // Exits explicitly so threads Cover leaves running cannot keep the JVM alive.
      System.exit(0);
    } catch (LauncherException launchError) {
      System.err.println(launchError.getMessage());
      System.exit(1);
    } catch (Throwable exception) {
      dumpException(exception, System.err);
      System.exit(1);
    }
  }

  public static void dumpException(Throwable exception, PrintStream outStream) {
    outStream.printf("Unexpected exception of type %s!%n", exception.getClass().getName());
    if (exception.getMessage() != null) {
      outStream.printf("  %s%n", exception.getMessage());
    }
    exception.printStackTrace(outStream);
  }

  public static void invokeMainMethod(URL coverJar, String entryPoint, String[] args)
      throws Throwable {
    // The loader is closed once Cover's main returns or throws, after which it cannot load further
    // classes or resources from the jar.
    try (CoverClassLoader classLoader = new CoverClassLoader(new URL[] {coverJar })) {
      // Cover code that looks classes up through the context class loader then sees the Cover jar.
      Thread.currentThread().setContextClassLoader(classLoader);


      final Class<?> mainClass;
      final Method mainMethod;

      try {
        mainClass = classLoader.loadClass(entryPoint);
      } catch (ClassNotFoundException e) {
        throw new LauncherException("Cannot find `%s' in `%s'!", entryPoint, coverJar);
      }

      try {
        mainMethod = mainClass.getMethod("main", String[].class);
      } catch (NoSuchMethodException e) {
        throw new LauncherException("Cannot find main method in `%s'!", entryPoint);
      }

      if (!Modifier.isStatic(mainMethod.getModifiers())) {
        throw new LauncherException("Cannot find static main method in `%s'!", entryPoint);
      }

      try {
        // The cast passes args as the single String[] parameter instead of spreading it as
        // varargs.
        mainMethod.invoke(null, (Object) args);
      } catch (IllegalAccessException e) {
        throw new LauncherException("The main method of `%s' is not accessible!", entryPoint);
      } catch (InvocationTargetException e) {
        // Unwraps the reflection wrapper so Cover's own exception reaches main and is reported as
        // such.
        throw e.getCause();
      }
    }
  }

  /**
   * The system property wins over the manifest; the jar is opened only when the property is unset.
   */
  public static String locateEntryPoint(URL coverJar) throws LauncherException {
    String entryPoint = System.getProperty(ENTRYPOINT_PROPERTY);
    if (entryPoint != null) {
      return entryPoint;
    }

    try (InputStream coverJarInputStream = coverJar.openStream();
        JarInputStream jar = new JarInputStream(coverJarInputStream)) {
      entryPoint = jar.getManifest() == null ? null
          : jar.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);

      if (entryPoint == null) {
        throw new LauncherException(
            "%s is not set, and %s does not specify a main class in its manifest!",
            ENTRYPOINT_PROPERTY, coverJar);
      }
      return entryPoint;

    } catch (IOException e) {
      throw new LauncherException(
          "Reading the manifest of `%s' failed with a %s exception: %s",
          e, coverJar, e.getClass().getName(), e.getMessage());
    }
  }

  /**
   * Values containing "file:" or "://" are parsed as URLs; anything else is a file path, with
   * relative paths resolved against the working directory.
   */
  public static URL locateCoverJar() throws LauncherException {
    String coverURLProperty = System.getProperty(COVER_JAR_PATH_PROPERTY);
    if (coverURLProperty == null) {
      return locateCoverJarUsingLauncherJarLocation(Launcher.class);
    } else if (coverURLProperty.contains("file:") || coverURLProperty.contains("://")) {
      try {
        return new URL(coverURLProperty);
      } catch (MalformedURLException e) {
        throw new LauncherException(
            "`%s' cannot be interpreted as a URL: %s", coverURLProperty, e.getMessage());
      }
    }
    try {
      return new File(coverURLProperty).toURI().toURL();
    } catch (MalformedURLException e) {
      throw new LauncherException("`%s' cannot be interpreted as a path", coverURLProperty);
    }
  }

  /**
   * Find the Cover jar in the same location as the launcher jar. This is a best guess heuristic
   * that assumes that jar is named 'cover-cli.jar'.
   */
  public static URL locateCoverJarUsingLauncherJarLocation(Class<?> launcherClass)
      throws LauncherException {
    // The code source is the launcher jar itself. Example: /opt/cover/launcher.jar leads to
    // /opt/cover/cover-cli.jar.
    URL launcherURL = launcherClass.getProtectionDomain().getCodeSource().getLocation();
    try {
      URI launcherURI = launcherURL.toURI();
      // Paths.get rejects URIs outside the default file system with the exceptions caught below.
      Path parentPath = Paths.get(launcherURI).getParent();
      assert parentPath != null : "Launcher jar cannot be the root directory";
      Path coverCliPath = parentPath.resolve("cover-cli.jar");

      if (!Files.exists(coverCliPath)) {
        throw new LauncherException(
            "Could not find cover in inferred location `%s'", coverCliPath);
      }

      return coverCliPath.toUri().toURL();

    } catch (MalformedURLException | URISyntaxException | IllegalArgumentException
        | FileSystemNotFoundException e) {
      throw new LauncherException(
          "Error manipulating `%s' as a URL: %s", e, launcherURL, e.getMessage());
    }
  }
}
