/*
 * Static helpers that filter class files by package prefix, render a file's contents or attributes
 * as diagnostic text, resolve relative paths, follow symbolic links and find an executable on the
 * system PATH. Only locateExecutableInPath builds on another helper, passing each candidate
 * through followSymbolicLinks before checking that it exists.
 */
package com.zalviren.cover.commons.file;

import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.utils.Os;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Sundry Path-related utility methods ...
 */
public class PathsUtils {

  private static final Logger logger = LoggerFactory.getLogger(PathsUtils.class); 
  
  public static final String DOT_CLASS = ".class";

  /**
   * Only paths ending in ".class" whose fully qualified class name starts with one of the prefixes
   * match, so an empty prefix list always gives false.
   */
  public static boolean isRelevantClassFile(final Path path, final List<String> prefixes) {
    if (!path.toString().endsWith(DOT_CLASS)) {
      return false;
    }
    return prefixes.stream()
        .anyMatch(prefix -> ClassUtils.getFullyQualifiedClassName(path).startsWith(prefix));
  }

  public static boolean isJar(final Path path) {
    return path.toString().endsWith(".jar");
  }

  /**
   * The text is a header with the path and line count, then each line numbered and right-aligned
   * to four columns, e.g. "   1: text"; a read failure is appended to the text instead of thrown.
   */
  public static String read(Path path) {
    String result = MessageFormat.format("File {0}", path);
    try {
      List<String> lines = Files.readAllLines(path);
      result += MessageFormat.format(", {0} lines:", lines.size());
      for (int i = 0; i < lines.size(); i++) {
        result += MessageFormat.format("\n{0}: {1}",
                String.format("%4d", i + 1), lines.get(i));
      }
    } catch (IOException e) {
      // The doubled apostrophe is needed because MessageFormat treats a single quote as a quoting
      // character.
      result += MessageFormat.format("\nCouldn''t read contents due to IOException: {0}", e);
    }
    
    return result;
  }
  
  /**
   * Absolute paths come back unchanged and unnormalized; relative ones are resolved and
   * normalized, e.g. working directory /w with ../a gives /a.
   */
  public static Path derelativize(final Path workingDirectory, final Path path) {
    final Path workingDirectoryAbsolute = workingDirectory.toAbsolutePath();
    return path.isAbsolute()
            ? path
            : workingDirectoryAbsolute.resolve(path).normalize();
  }
  
  /**
   * One "- " line per attribute, or a single line with the error message if the attributes cannot
   * be read.
   */
  public static List<String> debugInfoOfFileAttributes(final Path path) {
    ArrayList<String> result = new ArrayList<String>();
    
    try {
      final BasicFileAttributes attributes = Files.readAttributes(path,
              BasicFileAttributes.class);
      
      if (attributes.isDirectory()) {
        result.add("- directory");
      }
      if (attributes.isRegularFile()) {
        result.add("- regular file");
      }
      if (attributes.isSymbolicLink()) {
        result.add("- symbolic link");
      }
      result.add("- created: " + attributes.creationTime());
      result.add("- last modified: " + attributes.lastModifiedTime());
      result.add("- last accessed: " + attributes.lastAccessTime());
      result.add("- size: " + attributes.size());
    } catch (IOException e) {
      result.add("- attributes could not be read: " + e.getMessage());
    }
    
    
    return result;
  }
  
  public static Path followSymbolicLinks(final Path path) {
    Path symPath = path;
    // Relative link targets resolve against the link's parent, e.g. /x/bin/tool pointing to
    // ../lib/tool becomes /x/bin/../lib/tool; on a read failure the last path reached is returned.
    while (Files.isSymbolicLink(symPath)) {
      try {
        final Path symPath2 = Files.readSymbolicLink(symPath);
        if (!symPath2.isAbsolute()) {
          Path parentPath = symPath.getParent();
          if (parentPath == null) {
            throw new IOException("Cannot get parent of " + symPath);
          }
          symPath = parentPath.resolve(symPath2).toAbsolutePath();
        } else {
          symPath = symPath2;
        }
      } catch (IOException e) {
        logger.debug("Ignoring failure to resolve symlink: {}", symPath, e);
        break;
      }
    }
    
    return symPath;
  }

  /**
   * Candidates are tried in PATH order, then extension order, so the first existing one wins.
   */
  public static Optional<Path> locateExecutableInPath(final String basename) {
    List<String> executables = Os.ofSystem().getExecutableExtensions().stream()
            .map(basename::concat)
            .collect(Collectors.toList());
    return Stream.of(System.getenv("PATH").split(File.pathSeparator))
            .map(Paths::get)
            .flatMap(path -> executables.stream().map(path::resolve))
            .map(PathsUtils::followSymbolicLinks)
            .filter(Files::exists)
            .map(Path::toAbsolutePath)
            .map(Path::normalize)
            .findFirst();
  }  
}
