package com.zalviren.cover.commons.classloading;

import com.zalviren.cover.commons.ImmutableCopyOnWrite;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.environment.JdkNotFoundMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.beans.ConstructorProperties;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.CheckReturnValue;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;

/**
 * Holds list of entries for class resolution, the class path. Each entry of the class path is a
 * location where classes and resources can be located. An important feature of the classpath is that
 * the list of entries can be restricted to a subset that only covers the application itself, leaving
 * out dependencies.
 *
 * <p>Each instance of this class is immutable. Mutating operations always require one of the
 * <code>with*</code> methods to be used which will always result in a new instance being returned.
 * Where sets of paths are passed in these are converted to absolute and normalized paths. Methods
 * that return <code>Stream</code>, <code>Iterator</code>, or an array of paths (<code>Path[]</code>)
 * always produces sets of absolute and normalized paths.
 *
 * <p>Returned collections are non-modifiable.
 *
 * <p>Classpath entries are represented as {@link Path} objects and therefore must always be
 * absolute and normalized.
 */
@ImmutableCopyOnWrite
public class Classpath implements Iterable<Path> {
  private static final Logger logger = LoggerFactory.getLogger(Classpath.class);

  /** List of the classpath entries. */
  private final List<Path> fullEntries;
  /**
   * A subset of the classpath entries that are only found as part of the application code-under-test
   */
  private final Set<Path> codeUnderTestEntries;

  /** Private constructor, clients should use {@link #buildClasspath()}. */
  private Classpath(Stream<Path> fullEntries, Stream<Path> codeUnderTestEntries) {
    // distinct() keeps the first occurrence of each path in its original position. Order on the
    // full classpath is preserved, and repeats from later additions are dropped.
    this.fullEntries =
        Collections.unmodifiableList(fullEntries.distinct().collect(Collectors.toList()));
    // Code under test has no order; only membership matters, and every member must also be a full
    // entry.
    this.codeUnderTestEntries =
        Collections.unmodifiableSet(codeUnderTestEntries.collect(StreamCollectors.toSet()));
    // This runs on every construction, so each with* result is checked. A code-under-test path
    // missing from the full list throws AssertionError.
    assertInvariant();
  }

  /** Constructor required by Jackson. Clients should use {@link #buildClasspath()} instead. */
  @JsonCreator
  @ConstructorProperties({"fullEntries", "codeUnderTestEntries"})
  private Classpath(
      @JsonProperty("fullEntries") List<String> fullEntries,
      @JsonProperty("codeUnderTestEntries") List<String> codeUnderTestEntries) {
    // Each string is read as an absolute URI, the form getFullEntries writes, e.g.
    // file:/work/app/classes/. A plain path with no scheme is rejected by Paths.get(URI).
    this(
        fullEntries.stream().map(URI::create).map(Paths::get),
        codeUnderTestEntries.stream().map(URI::create).map(Paths::get));
  }

  /** Returns a list of the <i>full</i> entries in this classpath. */
  @JsonProperty("fullEntries")
  public List<String> getFullEntries() {
    // Entries are written as URIs rather than path strings so the JSON constructor can map each
    // one back to a Path on its own file system, including jrt: module paths.
    return fullEntries.stream()
        .map(Path::toAbsolutePath)
        .map(Path::toUri)
        .map(URI::toString)
        .collect(Collectors.toList());
  }

  /**
   * Returns a list of the entries in this classpath that are a part of the application under test.
   * This list is guaranteed to be a subset of the <i>full</i> entries, see {@link
   * #getFullEntries()}
   */
  @JsonProperty("codeUnderTestEntries")
  public List<String> getCodeUnderTestEntries() {
    return codeUnderTestEntries.stream()
        .map(Path::toAbsolutePath)
        .map(Path::toUri)
        .map(URI::toString)
        .collect(Collectors.toList());
  }

  /**
   * Creates an empty {@link Classpath} instance, this is the starting point for a build chain.
   *
   * @return empty <code>Classpath</code> instance, ready for paths to be added to that classpath.
   */
  public static Classpath buildClasspath() {
    return new Classpath(Stream.empty(), Stream.empty());
  }

  /** Parses and returns the {@link Classpath} of the JVM. */
  public static Classpath systemClasspath() {
    // The property is read on each call, so the result reflects its current value.
    return parseClasspath(System.getProperty("java.class.path"));
  }

  /**
   * Parses a classpath string into matching locations for class resolution.
   *
   * @param classpath String classpath to be parsed.
   * @return locations where classes and resources can be located.
   */
  public static Classpath parseClasspath(String classpath) {
    // This splits on the platform separator. Each piece then goes through entries(String), so
    // wildcards expand and unresolvable paths are dropped.
    List<String> entries = Arrays.asList(classpath.split(File.pathSeparator));
    if (classpath.isEmpty()) {
      // Splitting an empty string returns an array of size 1.
      // But clearly a classpath with no entries here is wanted. Hence special case.
      entries = Collections.emptyList();
    }
    // Every parsed entry also becomes code under test, because withEntries adds to both sets.
    return buildClasspath().withEntries(entries);
  }

  /**
   * Returns the Java Class Library as a classpath, found either as <code>lib/rt.jar</code> under
   * the java home, via the jrt: filesystem, or in a jmods directory.
   *
   * @return class path with entries for each module of the JRE, either found via jrt: or jmods
   */
  public static Classpath javaClassLibraryClasspath() {
    // Sources are tried in the order rt.jar, then jrt:/, then jmods. A later source is only
    // consulted while nothing has been found yet.
    final Path javaHome = SystemUtils.getJavaHome().toPath();

    List<Path> jcl = new ArrayList<>();
    // The JDK8 java home points at jre, but the JDK11 java home points at the root of the install zip.
    // Hence we look for the 'lib/rt.jar' file relative to our location in order to detect JDK8.

    Path jar = javaHome.resolve("lib").resolve("rt.jar");

    if (Files.exists(jar)) {
      jcl.add(jar);
    }

    if (jcl.isEmpty()) {

      try {
        // This throws FileSystemNotFoundException where the runtime has no jrt provider. That case
        // is caught below and falls through to jmods.
        FileSystem fileSystem = FileSystems.getFileSystem(URI.create("jrt:/"));
        for (Path rootDirectory : fileSystem.getRootDirectories()) {
          Files.walkFileTree(
              rootDirectory,
              new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                    throws IOException {
                  // A path like /modules/java.base is two levels down/deep
                  if (dir.toString().startsWith("/packages") || dir.getNameCount() > 2) {
                    return FileVisitResult.SKIP_SUBTREE;
                  }

                  // Each /modules/<name> directory becomes one entry, e.g. /modules/java.base.
                  // These are jrt: paths, added without going through entries().
                  if (dir.toString().startsWith("/modules") && dir.getNameCount() == 2) {
                    // Add "directory" for Java Module
                    jcl.add(dir);
                    return FileVisitResult.SKIP_SUBTREE;
                  }

                  return FileVisitResult.CONTINUE;
                }
              });
        }
      } catch (IOException e) {
        // Modules found before a failure stay in jcl, which then also suppresses the jmods
        // fallback.
        logger.trace("Failed to find modules in jrt:/", e);
      } catch (FileSystemNotFoundException e) {
        logger.trace("JRT filesystem not supported", e);
      }
    }

    Path jmods = javaHome.resolve("jmods");

    // Fall back to the module files in the jmods directory
    if (jcl.isEmpty() && Files.exists(jmods)) {
      // Every file in jmods is added, without the extension filter that wildcard entries apply.
      try (Stream<Path> dirs = Files.list(jmods)) {
        dirs.forEach(jcl::add);
      } catch (IOException e) {
        logger.trace("Failed to list {}", jmods, e);
      }
    }

    // No source yielded anything; the message lists both locations that were checked.
    if (jcl.isEmpty()) {
      throw new BaseException(
          new JdkNotFoundMessage(javaHome, Arrays.asList(jar, jmods)));
    }
    // The class library never has code-under-test entries.
    return new Classpath(jcl.stream(), Stream.empty());
  }

  /**
   * Converts a single classpath entry pattern to the entries it stands for. Only the
   * {@code dir/*} wildcard form (or a plain {@code *}) is supported, with no nested wildcards. A
   * wildcard only resolves {@code .jar} and {@code .jmod} files, all other files are skipped.
   *
   * @return The classpath entries for {@code pattern}. This is the path itself if it's not a
   *     wildcard reference, or empty if the pattern is invalid or the directory can't be listed.
   */
  private static Stream<Path> entries(String pattern) {
    // Only a trailing platform separator followed by '*', or a lone '*', counts as a wildcard;
    // anything else is treated as a single path.
    if (!(pattern.endsWith(File.separator + "*") || pattern.equals("*"))) {
      return entries(Paths.get(pattern));
    }

    String dir = pattern.substring(0, pattern.lastIndexOf('*'));

    // Listing is one level deep and subdirectories are not searched. Order is whatever the file
    // system returns, and the listed paths are absolute because dir is.
    try (Stream<Path> paths = Files.list(Paths.get(dir).toAbsolutePath())) {
      // The extension match ignores case, so "A.JAR" counts.
      final List<Path> entries =
          paths
              .filter(
                  path ->
                      path.toString().toLowerCase().endsWith(".jar")
                          || path.toString().toLowerCase().endsWith(".jmod"))
              .collect(Collectors.toList());
      // The list is collected before returning because the try block closes the listing stream.
      return entries.stream();
    } catch (InvalidPathException | IOException e) {
      // A missing or unlistable directory contributes no entries and raises no error.
      return Stream.empty();
    }
  }

  private static Stream<Path> entries(Path path) {
    try {
      // This gives the absolute, normalized form that later contains() checks compare against,
      // e.g. /work/app/../lib/x.jar becomes /work/lib/x.jar.
      return Stream.of(path.toAbsolutePath().normalize());
    } catch (InvalidPathException e) {
      // An entry that cannot be resolved is dropped silently.
      return Stream.empty();
    }
  }

  /**
   * Ensure that all the <i>code under test</i> paths are a subset of the <i>full</i> paths.
   *
   * @throws AssertionError if this precondition is violated
   */
  private void assertInvariant() {
    // This uses List.contains on the full list, so the check is linear for each code-under-test
    // entry.
    final List<Path> violations =
        codeUnderTestEntries.stream()
            .filter(Predicate.not(fullEntries::contains))
            .collect(Collectors.toList());
    if (violations.isEmpty()) {
      return;
    }
    throw new AssertionError(
        violations.stream()
            .map(Path::toString)
            .collect(
                Collectors.joining(
                    "\n",
                    "The following entries are defined as part of the application but do not occur on the "
                        + "full classpath: \n",
                    "")));
  }

  /** Returns false for entries under <code>org/jetbrains/annotations</code>. */
  private boolean isEntryToWarnAbout(Path entry) {
    return !entry.toAbsolutePath().toString().contains("org/jetbrains/annotations");
  }

  /**
   * Returns a <b>new</b> {@link Classpath} instance with entries added to the classpath.
   *
   * @param paths List of paths to be added to the <i>full</i> set of entries.
   */
  @CheckReturnValue
  public Classpath withEntries(String... paths) {

    // Full entries must be added first. Adding code under test first would build an intermediate
    // Classpath that fails assertInvariant.
    return withFullEntries(paths).withCodeUnderTestEntries(paths);
  }

  /**
   * Returns a <b>new</b> {@link Classpath} instance with entries added to the classpath.
   *
   * @param paths List of paths to be added to the <i>full</i> set of entries.
   */
  @CheckReturnValue
  public Classpath withEntries(List<String> paths) {

    // Same ordering requirement as withEntries(String...).
    return withFullEntries(paths).withCodeUnderTestEntries(paths);
  }

  /**
   * Returns a <b>new</b> {@link Classpath} instance with entries added to the classpath.
   *
   * @param paths List of paths to be added to the <i>full</i> set of entries.
   */
  @CheckReturnValue
  public Classpath withEntries(Path... paths) {

    // Same ordering requirement as withEntries(String...).
    return withFullEntries(paths).withCodeUnderTestEntries(paths);
  }

  /**
   * Returns a <b>new</b> {@link Classpath} instance with entries added to the classpath, but
   * without changing the definition of <i>code-under-test</i> classes.
   *
   * @param paths List of paths to be added to the <i>full</i> set of entries.
   */
  @CheckReturnValue
  public Classpath withFullEntries(String... paths) {
    return withFullEntries(Arrays.asList(paths));
  }

  /**
   * Returns a <b>new</b> {@link Classpath} instance with entries added to the classpath, but
   * without changing the definition of <i>code-under-test</i> classes.
   *
   * @param paths List of paths to be added to the <i>full</i> set of entries.
   */
  @CheckReturnValue
  public Classpath withFullEntries(List<String> paths) {

    // Wildcards expand per entry. New paths go after existing ones, and the constructor drops
    // repeats.
    return new Classpath(
        Stream.concat(fullEntries.stream(), paths.stream().flatMap(Classpath::entries)),
        codeUnderTestEntries.stream());
  }

  /**
   * Returns a <b>new</b> {@link Classpath} instance with entries added to the classpath, but
   * without changing the definition of <i>code-under-test</i> classes.
   *
   * @param paths List of paths to be added to the <i>full</i> set of entries.
   */
  @CheckReturnValue
  public Classpath withFullEntries(Path... paths) {

    // Path arguments skip wildcard expansion; they are only made absolute and normalized.
    return new Classpath(
        Stream.concat(fullEntries.stream(), Stream.of(paths).flatMap(Classpath::entries)),
        codeUnderTestEntries.stream());
  }

  /**
   * Returns a <b>new</b> {@link Classpath} instance with entries added to the <i>code under test</i>
   * subset of the classpath.
   *
   * @param paths List of paths to be added to the <i>code under test</i> set of entries.
   */
  @CheckReturnValue
  public Classpath withCodeUnderTestEntries(String... paths) {
    return withCodeUnderTestEntries(Arrays.asList(paths));
  }

  /**
   * Returns a <b>new</b> {@link Classpath} instance with entries added to the <i>code under test</i>
   * subset of the classpath.
   *
   * @param paths List of paths to be added to the <i>code under test</i> set of entries.
   */
  @CheckReturnValue
  public Classpath withCodeUnderTestEntries(Collection<String> paths) {

    // Each added path must already be a full entry, otherwise the constructor throws
    // AssertionError.
    return new Classpath(
        fullEntries.stream(),
        Stream.concat(codeUnderTestEntries.stream(), paths.stream().flatMap(Classpath::entries)));
  }

  /**
   * Returns a <b>new</b> {@link Classpath} instance with entries added to the <i>code under test</i>
   * subset of the classpath.
   *
   * @param paths List of paths to be added to the <i>code under test</i> set of entries.
   */
  @CheckReturnValue
  public Classpath withCodeUnderTestEntries(Path... paths) {

    // Each added path must already be a full entry, otherwise the constructor throws
    // AssertionError.
    return new Classpath(
        fullEntries.stream(),
        Stream.concat(codeUnderTestEntries.stream(), Stream.of(paths).flatMap(Classpath::entries)));
  }

  /**
   * Returns a <b>new</b> {@link Classpath} instance with entries conditionally removed based on the
   * supplied predicate.
   *
   * @param predicate to determine whether a path is to remain in the classpath.
   */
  @CheckReturnValue
  public Classpath withFilteredPaths(Predicate<Path> predicate) {
    // Applying one predicate to both sets keeps code under test a subset of the full entries.
    return new Classpath(
        fullEntries.stream().filter(predicate), codeUnderTestEntries.stream().filter(predicate));
  }

  /** Get the number of the classpath entries. */
  public int size() {
    // Repeats were removed at construction, so this counts distinct entries.
    return fullEntries.size();
  }

  /** Test if there are <i>zero</i> classpath entries. */
  @JsonIgnore
  public boolean isEmpty() {
    // @JsonIgnore stops Jackson writing an "empty" property that the JSON constructor has no
    // parameter for.
    return fullEntries.isEmpty();
  }

  /**
   * Test if the path is a {@link Classpath} entry.
   *
   * @param path The path to test against {@link Classpath} entries.
   * @return {@code true} if the path is a classpath entry, otherwise {@code false}.
   */
  public boolean isEntry(Path path) {
    // The argument is made absolute but not normalized, so it must already be normalized to match
    // a stored entry.
    return codeUnderTestEntries.contains(path.toAbsolutePath())
        || fullEntries.contains(path.toAbsolutePath());
  }

  /**
   * Test if a classpath entry is a part of the <i>code under test</i> subset of this
   * {@link Classpath}.
   *
   * @param classpathEntry The path to test against code under test entries.
   * @return {@code true} if the classpath entry is part of the code under test.
   */
  public boolean isCodeUnderTest(Path classpathEntry) {
    // Same rule as isEntry: the argument must already be normalized to match.
    return this.codeUnderTestEntries.contains(classpathEntry.toAbsolutePath());
  }

  /**
   * Returns the full set of the classpath entries as an array of {@link URL}s.
   *
   * @return the full set of classpath entries.
   */
  public URL[] toUrls() {
    // One entry that cannot become a URL aborts the whole conversion with
    // IllegalArgumentException.
    return fullEntries.stream().map(Classpath::pathToUrl).toArray(URL[]::new);
  }

  private static URL pathToUrl(Path path) {
    try {
      return path.toUri().toURL();
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("Unable to convert classpath entry to URL", e);
    }
  }

  /**
   * Returns the full set of the classpath entries as an array of {@link String}s.
   *
   * @return the full set of classpath entries.
   */
  public String[] toStrings() {
    // These are plain path strings, not URIs; a jrt: entry appears as e.g. /modules/java.base.
    return fullEntries.stream().map(Path::toString).toArray(String[]::new);
  }

  /**
   * Returns the full set of the classpath entries as an array of {@link String}s.
   *
   * @param codeUnderTestSuffix Added to the end of code under test entries.
   * @param doesNotExistsSuffix Added to the end of entries that don't exist.
   * @return the full set of classpath entries.
   */
  public String[] toStringsWithSuffixes(String codeUnderTestSuffix, String doesNotExistsSuffix) {
    // Example: a missing code-under-test entry /a.jar with suffixes " (cut)" and " (missing)"
    // gives "/a.jar (missing) (cut)". The existence suffix always comes first.
    return fullEntries.stream()
        .map(
            path ->
                isCodeUnderTest(path)
                    ? addSuffixIfDoesNotExist(path, doesNotExistsSuffix) + codeUnderTestSuffix
                    : addSuffixIfDoesNotExist(path, doesNotExistsSuffix))
        .toArray(String[]::new);
  }

  private static String addSuffixIfDoesNotExist(Path path, String suffix) {
    // This checks the file system at call time, so the result can change between calls.
    return Files.exists(path) ? path.toString() : path + suffix;
  }

  /**
   * Returns the full set of the classpath entries as an array of {@link Path}s.
   *
   * @return the full set of classpath entries.
   */
  public Path[] toPaths() {
    return fullEntries.toArray(new Path[0]);
  }

  /**
   * Returns an iterator over the full set of classpath paths.
   *
   * @return iterator over the full set of classpath paths.
   */
  @Override
  public Iterator<Path> iterator() {
    // The iterator is backed by an unmodifiable list, so remove() is not supported.
    return stream().iterator();
  }

  /**
   * Get the full set of classpath paths as a {@link Stream}.
   *
   * @return Stream of the full set of classpath paths.
   */
  public Stream<Path> stream() {
    return fullEntries.stream();
  }

  /**
   * Summarises the number of full and code under test entries.
   *
   * @return a string representation of the object.
   */
  @Override
  public String toString() {
    return String.format(
        "Classpath(%d full entries, %d code under test entries)",
        fullEntries.size(), codeUnderTestEntries.size());
  }

  /**
   * Produces a classpath string that can be passed as a JVM argument.
   *
   * @return Path entries joined using {@link File#pathSeparator}.
   */
  public String toClasspathString() {
    return String.join(File.pathSeparator, toStrings());
  }

  private static final ObjectMapper objectMapper = new ObjectMapper();

  public String serialize() {
    try {
      return objectMapper.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      throw new BaseException(
          new UnexpectedMessage("Can't serialize classpath: " + toClasspathString(), e));
    }
  }

  public static Classpath deserialize(String serialized) {
    try {
      return objectMapper.readValue(serialized, Classpath.class);
    } catch (JsonProcessingException e) {
      throw new BaseException(
          new UnexpectedMessage("Can't deserialize classpath: " + serialized, e));
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Classpath)) return false;
    Classpath classpath = (Classpath) o;
    // fullEntries is compared as a list, so the same entries in a different order are not equal.
    // Code under test is compared as a set.
    return this.fullEntries.equals(classpath.fullEntries)
        && this.codeUnderTestEntries.equals(classpath.codeUnderTestEntries);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.fullEntries, this.codeUnderTestEntries);
  }


  public Classpath merge(Classpath other) {
    // Entries of this come before those of other, and a path present in both keeps its first
    // position. Both inputs satisfy the subset rule, so their union does too.
    return new Classpath(
        Stream.concat(this.fullEntries.stream(), other.fullEntries.stream()),
        Stream.concat(
            this.codeUnderTestEntries.stream(),
            other.codeUnderTestEntries.stream()
        )
    );
  }
}
