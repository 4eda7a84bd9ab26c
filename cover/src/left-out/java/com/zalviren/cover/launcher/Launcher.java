package com.zalviren.cover.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;

/**
 * Launches an instrumented Cover instance in this process.
 * The JAR to find Cover in is inferred using the location of the
 * class of this class.
 */
@SuppressWarnings({"CallToSystemExit", "NullableProblems", "checkstyle:HiddenField"})
public class Launcher {
  /**
   * The system property to retrieve the location of cover-cli.jar from.
   */
  public static final String COVER_JAR_PATH_PROPERTY = "cover.jar.path";
  /**
   * The system property to retrieve the name of Java's main method class from.
   */
  public static final String ENTRYPOINT_PROPERTY = "cover.main.class";

  /**
   * Program entrypoint.
   *
   * @param args The program arguments.
   */
  public static void main(final String[] args) {
    try {
      final URL coverLocation = locateCoverJar();
      final String mainMethodClass = locateEntryPoint(coverLocation);
      invokeMainMethod(coverLocation, mainMethodClass, args);
      // Exits explicitly once main returns, even if non-daemon threads are still running.
      System.exit(0);
    } catch (final LauncherException launcherException) {
      // A LauncherException is reported by message only. Anything else gets a full stack trace.
      System.err.println(launcherException.getMessage());
      System.exit(1);
    } catch (final Throwable unexpectedException) {
      dumpException(unexpectedException, System.err);
      System.exit(1);
    }
  }

  /**
   * Pretty prints an exception associated with a non LauncherException launcher error.
   *
   * @param exception The unexpected exception.
   * @param destination The destination to print to.
   */
  public static void dumpException(final Throwable exception, final PrintStream destination) {
    destination.printf("Unexpected exception of type %s!%n", exception.getClass().getName());
    if (exception.getMessage() != null) {
      destination.printf("  %s%n", exception.getMessage());
    }
    exception.printStackTrace(destination);
  }

  /**
   * Invokes Java's main method in a class loaded from a JAR.
   *
   * @param jar The JAR containing Cover.
   * @param name The binary name of the class to the main method in.
   * @param arguments The entrypoint arguments to pass to Cover.
   * @throws LauncherException If anything went wrong like the <code>name</code> does not exist in
   *                           the JAR.
   */
  public static void invokeMainMethod(final URL jar, final String name, final String[] arguments) {
    // Closing the loader when main returns releases its handles on the JAR.
    try (final CoverClassLoader coverClassLoader = new CoverClassLoader(new URL[] {jar})) {
      // Code that resolves classes through the context class loader then finds Cover's classes.
      Thread.currentThread().setContextClassLoader(coverClassLoader);

      final Class main;
      try {
        main = coverClassLoader.loadClass(name);
      } catch (final ClassNotFoundException classNotFound) {
        throw new LauncherException("Cannot find `%s' in `%s'!", name, jar);
      }

      final Method mainMethod;
      try {
        // getMethod finds only public methods, so a non-public main is reported as missing.
        mainMethod = main.getMethod("main", String[].class);
      } catch (final NoSuchMethodException noMain) {
        throw new LauncherException("Cannot find main method in `%s'!", name);
      }

      if (!Modifier.isStatic(mainMethod.getModifiers())) {
        throw new LauncherException("Cannot find static main method in `%s'!", name);
      }

      try {
        // The array is wrapped so that the whole String[] becomes main's single parameter and is
        // not spread as varargs.
        mainMethod.invoke(null, new Object[]{arguments});
      } catch (final IllegalAccessException needsPublic) {
        throw new LauncherException("The main method of `%s' is not accessible!", name);
      } catch (final InvocationTargetException threw) {
        // Unwraps the reflection wrapper so the caller sees the exception main itself threw.
        throw threw.getCause();
      }
    } catch (final Throwable throwable) {
      // Rethrows unchanged, including LauncherException, which this method does not declare.
      throw sneakyThrow(throwable);
    }
  }

  /**
   * Locate the JVM entrypoint to execute from an application's JAR.
   *
   * @param jar The location of the JAR on the filesystem to inspect.
   * @return The binary name of the entrypoint method's enclosing class.
   * @throws LauncherException If filesystem IO fails for the JAR or the JAR does not define an
   *                           entrypoint to run.
   */
  public static String locateEntryPoint(final URL jar) {
    try {
      // The system property takes precedence over the JAR manifest's Main-Class.
      final String mainMethodClassFromCmd = System.getProperty(ENTRYPOINT_PROPERTY);
      if (mainMethodClassFromCmd != null) {
        return mainMethodClassFromCmd;
      }

      try (final InputStream in = jar.openStream();
           final JarInputStream manifestInput = new JarInputStream(in)) {
        final String mainClass = manifestInput.getManifest() == null ? null : manifestInput.getManifest()
            .getMainAttributes()
            .getValue(Attributes.Name.MAIN_CLASS);

        if (mainClass == null) {
          throw new LauncherException(
              "%s is not set, and %s does not specify a main class in its manifest!",
              ENTRYPOINT_PROPERTY,
              jar
          );
        }

        return mainClass;
      } catch (final IOException ioe) {
        // ioe is passed as the cause, not as a format argument. The format arguments are the JAR,
        // the exception class name and the message.
        throw new LauncherException("Reading the manifest of `%s' failed with a %s exception: %s",
            ioe, jar, ioe.getClass().getName(), ioe.getMessage());
      }
    } catch (final Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  /**
   * Find cover.jar in the filesystem.
   * @return The location of a jar with a class containing the cover entrypoint, such as
   *         cover-cli.jar inside a toolset distribution.
   * @throws LauncherException If the system property is set to a value that is neither a URL nor a
   *                           file path.
   */
  public static URL locateCoverJar() throws LauncherException {
    // Infer the location given where this class resides. They will be in the same directory
    // for the standalone tool distribution.
    final String coverJarOverride = System.getProperty(COVER_JAR_PATH_PROPERTY);

    if (coverJarOverride == null) {
      return locateCoverJarUsingLauncherJarLocation(Launcher.class);
    }

    // This is a URL rather than a filesystem path.
    if (coverJarOverride.contains("file:") || coverJarOverride.contains("://")) {
      try {
        return new URL(coverJarOverride);
      } catch (final MalformedURLException malformedURL) {
        throw new LauncherException("`%s' cannot be interpreted as a URL: %s",
            coverJarOverride, malformedURL.getMessage());
      }
    } else {
      // Otherwise treat the value as a filesystem path.
      try {
        // File.toURI makes relative paths absolute against the working directory, e.g.
        // "lib/cover-cli.jar" becomes "file:<cwd>/lib/cover-cli.jar".
        return new File(coverJarOverride).toURI().toURL();
      } catch (final MalformedURLException malformedURL) {
        throw new LauncherException("`%s' cannot be interpreted as a path", coverJarOverride);
      }
    }
  }

  /**
   * Infers the location a JAR can be found in the launcher jar.
   * <p>
   *   The launcher JAR and Cover JAR are always in the same directory.
   * </p>
   * @param applicationType A class loaded from the launcher JAR.
   * @return The inferred location to find cover-cli.jar at.
   * @throws LauncherException If looking for cover lands off the file system.
   */
  public static URL locateCoverJarUsingLauncherJarLocation(final Class<?> applicationType)
    throws LauncherException {
    // When the launcher runs from a JAR, this is the JAR file itself. For example,
    // /opt/cover/launcher.jar yields /opt/cover/cover-cli.jar below.
    final URL jar = applicationType.getProtectionDomain().getCodeSource().getLocation();
    try {
      // Paths.get throws IllegalArgumentException or FileSystemNotFoundException for a URI with no
      // usable filesystem path. Both are caught below.
      final Path launcherJarPath = Paths.get(jar.toURI());
      final Path coverJar = launcherJarPath.getParent().resolve("cover-cli.jar");

      if (!Files.exists(coverJar)) {
        throw new LauncherException("Could not find cover in inferred location `%s'", coverJar);
      }

      return coverJar.toUri().toURL();
    } catch (final MalformedURLException
      | URISyntaxException
      | IllegalArgumentException
      | FileSystemNotFoundException notPath) {
      throw new LauncherException("Error manipulating `%s' as a URL: %s", notPath, jar,
        notPath.getMessage());
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable x) throws T {
    throw (T) x;
  }
}
