package com.zalviren.cover.commons.file;

import com.zalviren.cover.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;

/** ZipUtils is a collection of utilities to work with zip and jar files. */
public class ZipUtils {

  private static final Logger logger = LoggerFactory.getLogger(ZipUtils.class);
  
  private static boolean isRelevantClassFile(final ZipEntry zipEntry,
      final List<String> prefixes) {
    // The prefix may appear anywhere in the dotted entry name, not only at its start.
    return zipEntry.getName().endsWith(PathsUtils.DOT_CLASS) && prefixes.stream().anyMatch(prefix -> {
      final String name = zipEntry.getName().replace('/', '.');
      return name.contains(prefix);
    });
  }

  /**
   * Returns the relevant class files in the JAR file.
   *
   * <p>The relevance is determined by the projects package prefixes.
   * @param fileZip the jar file.
   * @param prefixes prefixes of the relevant classes.
   * @return The non empty {@link Optional} dir with all relevant class files inside or empty if no
   *     class files were found.
   * @throws IOException if reading from the JAR files fails.
   */
  public static Optional<Path> getRelevantClassesFromJar(final Path fileZip,
      final List<String> prefixes) throws IOException {
    final Path destDir = Files.createTempDirectory("diffblue-extractJarDir");
    try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(fileZip))) {

      ZipEntry zipEntry = zis.getNextEntry();

      while (zipEntry != null) {
        // Every entry is checked, so any entry that escapes destDir aborts the whole extraction
        // with IOException.
        final Path newFile = newFileFromZipEntry(destDir, zipEntry);
        if (isRelevantClassFile(zipEntry, prefixes)) {
          final Path parent = newFile.getParent();
          if (parent == null) {
            continue;
          }
          if (!Files.isDirectory(parent)) {
            Files.createDirectories(parent);
          }
          // This copies only the bytes of the current entry.
          Files.copy(zis, newFile.toAbsolutePath());
        }

        zis.closeEntry();
        zipEntry = zis.getNextEntry();
      }
    }

    // If no class file was extracted, the temporary directory is removed. Otherwise the caller
    // owns the returned directory.
    final boolean noFiles;
    try (Stream<Path> paths = Files.walk(destDir)) {
      noFiles = paths.allMatch(dir -> Files.isDirectory(dir));
    }
    if (noFiles) {
      Files.delete(destDir);
      return Optional.empty();
    }
    return Optional.of(destDir);
  }

  private static Path newFileFromZipEntry(final Path destinationDir, 
      final ZipEntry zipEntry)
      throws IOException {
    final Path destFile = Paths.get(destinationDir.toString(), zipEntry.getName());

    final Path destDirPath = destinationDir.toAbsolutePath();
    final Path destFilePath = destFile.toAbsolutePath().normalize();

    // Rejects entries whose normalized path leaves the destination, e.g. ../x.class.
    if (!destFilePath.startsWith(destDirPath + File.separator)) {
      throw new IOException(
          "Internal error. Entry is outside of the target dir: " + zipEntry.getName());
    }

    return destFile;
  }
}
