package com.zalviren.index;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.commons.reflect.MethodSpecification;

import java.io.IOException;
import java.net.URI;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reads the {@link MethodIndex} of a run: the classes of the code under test found on the class
 * path, read through a class loader of their own that {@link #close} releases.
 */
public final class IndexReaderFactory implements AutoCloseable {
  private final List<URLClassLoader> loaders = new ArrayList<>();

  private IndexReaderFactory() {}

  public static IndexReaderFactory create() {
    return new IndexReaderFactory();
  }

  /**
   * Reads the index of the code under test on the class path, with the observers the
   * specification allows.
   *
   * @param testSuiteFolder the folder the tests are written to
   * @param classpath the class path of the run
   * @param observers which methods may serve as observers
   * @return the index, once read
   * @throws IOException if a class path entry cannot be listed
   */
  public Future<MethodIndex> readIndex(
      final String testSuiteFolder, final Classpath classpath, final MethodSpecification observers)
      throws IOException {
    final List<String> classNames = new ArrayList<>();
    for (final String entry : classpath.getCodeUnderTestEntries()) {
      classNames.addAll(classNamesIn(Paths.get(URI.create(entry))));
    }
    final URLClassLoader loader =
        new URLClassLoader(classpath.toUrls(), ClassLoader.getPlatformClassLoader());
    loaders.add(loader);
    return CompletableFuture.completedFuture(new MethodIndex(loader, classNames, observers));
  }

  private static List<String> classNamesIn(final Path entry) throws IOException {
    if (Files.isDirectory(entry)) {
      try (Stream<Path> files = Files.walk(entry)) {
        return files
            .filter(file -> file.toString().endsWith(ClassUtils.CLASS_FILE_SUFFIX))
            .map(file -> toClassName(entry.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/")))
            .collect(Collectors.toList());
      }
    }
    if (Files.isRegularFile(entry)) {
      try (JarFile jar = new JarFile(entry.toFile())) {
        return jar.stream()
            .map(jarEntry -> jarEntry.getName())
            .filter(name -> name.endsWith(ClassUtils.CLASS_FILE_SUFFIX))
            .map(IndexReaderFactory::toClassName)
            .collect(Collectors.toList());
      }
    }
    return new ArrayList<>();
  }

  private static String toClassName(final String classFile) {
    return classFile
        .substring(0, classFile.length() - ClassUtils.CLASS_FILE_SUFFIX.length())
        .replace('/', '.');
  }

  @Override
  public void close() {
    for (final URLClassLoader loader : loaders) {
      try {
        loader.close();
      } catch (IOException e) {
        // A loader that fails to close holds no more than open jar files.
      }
    }
    loaders.clear();
  }
}
