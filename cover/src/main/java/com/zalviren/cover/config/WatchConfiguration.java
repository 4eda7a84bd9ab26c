package com.zalviren.cover.config;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The class path locations that a directory watcher indexes, and which of them hold the
 * application's own classes. A class path entry that is a directory (or does not exist and has no
 * archive name) is a {@link RecursiveLocation} of class files; an entry ending in "*" is a
 * {@link DirectoryLocation}, the archives in that directory; any other entry is a
 * {@link FileLocation}.
 */
public final class WatchConfiguration {

  /** A watched location. */
  public abstract static class Location {
    protected final Path path;

    Location(Path path) {
      this.path = path.toAbsolutePath().normalize();
    }

    /** The directory that is watched for this location. */
    public final Path getPath() {
      return path;
    }

    @Override
    public boolean equals(Object other) {
      return other != null && other.getClass() == getClass()
          && path.equals(((Location) other).path);
    }

    @Override
    public int hashCode() {
      return Objects.hash(getClass(), path);
    }

    @Override
    public String toString() {
      return getClass().getSimpleName() + "(" + path + ")";
    }
  }

  /** A directory whose class files, at any depth, are indexed. */
  public static final class RecursiveLocation extends Location {
    public RecursiveLocation(Path path) {
      super(path);
    }
  }

  /** A directory whose archives (jar, jmod) are indexed. */
  public static final class DirectoryLocation extends Location {
    public DirectoryLocation(Path path) {
      super(path);
    }
  }

  /** One file, the entry named in its directory. */
  public static final class FileLocation extends Location {
    private final String entry;

    public FileLocation(Path file) {
      this(file.toAbsolutePath().normalize().getParent(), file.getFileName().toString());
    }

    public FileLocation(Path directory, String entry) {
      super(directory);
      this.entry = entry;
    }

    public String getEntry() {
      return entry;
    }

    public Path getFilePath() {
      return path.resolve(entry);
    }

    @Override
    public boolean equals(Object other) {
      return super.equals(other) && entry.equals(((FileLocation) other).entry);
    }

    @Override
    public int hashCode() {
      return Objects.hash(path, entry);
    }
  }

  private final Set<Location> locations = new LinkedHashSet<>();
  private final List<Path> applicationPaths = new ArrayList<>();

  /**
   * @param fullClasspath every class path entry (application, dependencies, platform)
   * @param applicationClasspath the entries of the application's own classes
   */
  public WatchConfiguration(Collection<String> fullClasspath, Collection<String> applicationClasspath) {
    for (String entry : fullClasspath) {
      locations.add(locationOf(entry));
    }
    for (String entry : applicationClasspath) {
      locations.add(locationOf(entry));
      applicationPaths.add(pathOf(entry));
    }
  }

  private static Path pathOf(String entry) {
    String path = entry.endsWith("*") ? entry.substring(0, entry.length() - 1) : entry;
    return Paths.get(path.isEmpty() ? "." : path).toAbsolutePath().normalize();
  }

  private static Location locationOf(String entry) {
    Path path = pathOf(entry);
    String name = path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase();
    if (entry.endsWith("*")) {
      return new DirectoryLocation(path);
    } else if (path.toFile().isFile() || name.endsWith(".jar") || name.endsWith(".jmod")) {
      return new FileLocation(path);
    }
    return new RecursiveLocation(path);
  }

  public Collection<Location> getLocations() {
    return locations;
  }

  /** Whether the location lies in the application class path. */
  public boolean isIncluded(Location location) {
    Path path = location instanceof FileLocation
        ? ((FileLocation) location).getFilePath()
        : location.getPath();
    return applicationPaths.stream().anyMatch(path::startsWith);
  }

  /** Whether the archives of the location belong to the application. */
  public boolean isJarIncluded(Location location) {
    return isIncluded(location);
  }
}
