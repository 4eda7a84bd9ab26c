/*
 * Checks that the Spring artifacts on a classpath fit the spring-core version beside them, and
 * pins dependency versions to those listed for a detected Spring Boot version. Three static tables
 * are read from YAML resources when the class is initialized: two map a core version to its
 * compatible framework versions, and one maps a Spring Boot version to pinned artifacts. An
 * instance holds a jar-name-to-version map, built from classpath file names or passed in.
 * checkCompatibility compares that map against the matching table and throws when the versions
 * clash.
 */
package com.zalviren.cover.config;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.streams.CollectorUtils;
import com.zalviren.cover.dependencyrules.SpringRuleUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.SpringCoreIncompatibleMessage;
import com.zalviren.cover.crypto.ResourceDecryptor;
import com.zalviren.cover.utils.VersionConstants;
import com.zalviren.shaded.org.yaml.snakeyaml.Yaml;
import com.vdurmont.semver4j.Semver;
import com.vdurmont.semver4j.SemverException;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Report spring compatibility issues, in particular version mismatches in the spring group. */
public final class SpringCompatibility {
  /** Contain information about which versions of a Spring artifact are compatible with which Spring Core */
  static final class CompatibilityTable {
    /**
     * Constructor for {@link CompatibilityTable}
     *
     * @param rawData The stream containing yml data to be used as definition of valid versions.
     */
    public CompatibilityTable(final InputStream rawData) {
      // Delegating first creates the map before the loop fills it.
      this();
      // The YAML must be a mapping from a core version string to a list of version strings;
      // loading into a LinkedHashMap keeps file order, which later becomes the order of
      // coreVersions() and of each compatible set.
      final Map<String, List<String>> versionsTree = new Yaml().loadAs(rawData, LinkedHashMap.class);
      for (final Map.Entry<String, List<String>> entry : versionsTree.entrySet()) {
        for (final String value : entry.getValue()) {
          // Keys and values use strict Semver parsing, so a string that is not a full version
          // throws SemverException out of the constructor.
          final Semver key = new Semver(entry.getKey());
          final Semver valueVersion = new Semver(value);
          final boolean isNew = !compatibleVersions.containsKey(key);
          // The first value seen for a key creates its set; LinkedHashSet keeps first-seen order
          // and drops a repeated version.
          final boolean changed = compatibleVersions.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(valueVersion);
          if (changed || isNew) {}
        }
      }
    }

    /**
     * Constructor for {@link CompatibilityTable}
     */
    public CompatibilityTable() {
      this.compatibleVersions = new LinkedHashMap<>();
    }

    /**
     * Returns null for a core version that is not a key; callers wrap the result in
     * Optional.ofNullable.
     */
    public final Set<Semver> compatibleWith(final Semver coreVersion) {
      return compatibleVersions.get(coreVersion);
    }

    public final Stream<Semver> coreVersions() {
      return compatibleVersions.keySet().stream();
    }

    /** This is a map from core version to compatible with versions. */
    private final Map<Semver, Set<Semver>> compatibleVersions;

    /**
     * Pairs a core version string with its compatible versions, sorted newest first.
     */
    private static Pair<String, List<String>> entryToPair(
        final Map.Entry<Semver, Set<Semver>> entry) {
      final List<String> compatibleList =
          entry.getValue().stream()
              .sorted(Comparator.reverseOrder())
              .map(Semver::getOriginalValue)
              .collect(Collectors.toList());
      return Pair.of(entry.getKey().getOriginalValue(), compatibleList);
    }
  }

  /** Contains a map from spring version to resolved dependencies. */
  static final class DependencyTable {
    /**
     * Constructor for {@link DependencyTable}
     */
    public DependencyTable() {
      this.dependencies = new LinkedHashMap<>();
    }

    /**
     * Constructor for {@link DependencyTable}
     *
     * @param rawData The stream containing yml data to be used as definition of valid versions.
     */
    public DependencyTable(final InputStream rawData) {
      this();
      // Each list entry has the form group:artifact:version and is keyed by group:artifact;
      // Collectors.toMap throws IllegalStateException if one version lists the same artifact
      // twice.
      final Map<String, List<String>> versionsTree = new Yaml().loadAs(rawData, LinkedHashMap.class);
      for (final Map.Entry<String, List<String>> entry : versionsTree.entrySet()) {
        final Map<String, Dependency> resolved =
            entry.getValue().stream()
                .map(DependencyTable::parseDependency)
                .collect(
                    Collectors.toMap(
                        dependency -> dependency.getGroupId() + ":" + dependency.getArtifactId(),
                        dependency -> dependency));
        // A later YAML key that parses to an equal Semver replaces the earlier map.
        this.dependencies.put(new Semver(entry.getKey()), resolved);
      }
    }

    /** maps from spring version to resolved artifact constraints */
    private final Map<Semver, Map<String, Dependency>> dependencies;

    /**
     * Example: "a:b:2.1" gives groupId a, artifactId b, and version 2.1; strict parsing rejects
     * 2.1, so it is parsed again in loose mode.
     */
    public static Dependency parseDependency(final String desc) {
      final String[] split = desc.split(":");
      if (split.length != 3) {
        throw new RuntimeException("Illegal dependency string in input yaml: " + desc);
      }
      final String groupId = split[0];
      final String artifactId = split[1];
      final String version = split[2];
      Semver parsedVersion;
      try {
        parsedVersion = new Semver(version);
      } catch (final SemverException ignored) {
        parsedVersion = new Semver(version, Semver.SemverType.LOOSE);
      }
      final Optional<DependencyType> dependencyType = DependencyType.getDependencyType(groupId, artifactId);
      // Assertions run only when enabled in the JVM; otherwise an unknown artifact fails at get()
      // with NoSuchElementException.
      assert dependencyType.isPresent()
          : "All dependencies in the config should be in the enum. Found: "
              + groupId
              + ":"
              + artifactId;
      return dependencyType.get().makeDependency(parsedVersion);
    }
  }

  /**
   * The three tables are built once, during class initialization, so a bad resource fails the
   * first use of this class.
   */
  private static CompatibilityTable springBootCompatibility =
      new CompatibilityTable(ResourceDecryptor.openAgentResource());

  private static CompatibilityTable springSecurityCompatibility =
      new CompatibilityTable(ResourceDecryptor.openRunnerResource());

  private static DependencyTable dependencyTable =
      new DependencyTable(ResourceDecryptor.openJavaClientResource());

  /**
   * Takes core versions from both compatibility tables, keeps those below CORE_UNSUPPORTED and
   * returns the greatest. For example, keys 5.2.0 and 5.3.0 with a limit of 6.0.0 give 5.3.0.
   * javaVersion matters only when no version passes the filter and the fallback is used.
   */
  public static Semver findLatestCoreVersion(final JavaVersion javaVersion) {
    return Stream.concat(
            springBootCompatibility.coreVersions(), springSecurityCompatibility.coreVersions())
        .filter(semver -> semver.isLowerThan(VersionConstants.CORE_UNSUPPORTED))
        .max(Comparator.naturalOrder())
        .orElse(SpringRuleUtils.bootVersionFor(javaVersion));
  }

  /**
   * Method to resolve a {@link Dependency} to the version listed in the dependency table for the
   * Spring version found in the {@link Facts}.
   *
   * @param factContext The fact context from detection.
   * @param dependency A dependency whose version should be resolved.
   * @return A resolved version of the {@code dependency} if possible otherwise return dependency
   *     unchanged.
   */
  public static Dependency resolveVersion(final Facts factContext, Dependency dependency) {
    // The Spring Boot fact value is the key into dependencyTable; if the fact is absent, the
    // version is not in the table, or the artifact is not listed, the dependency comes back
    // unchanged.
    final Optional<Semver> coreVersion =
        ConfigurationKeys.SPRING_BOOT.find(factContext);
    return coreVersion
        .flatMap(
            version ->
                Optional.ofNullable(
                        dependencyTable
                            .dependencies
                            .getOrDefault(version, Collections.emptyMap())
                            .get(dependency.getGroupId() + ":" + dependency.getArtifactId()))
                    .map(dep -> dependency.withVersion(dep.getVersion())))
        .orElse(dependency);
  }

  /** This maps spring jar name to version. */
  private final Map<String, Semver> springVersions;

  public SpringCompatibility(final Classpath artifacts) {
    // Example: spring-core-5.3.9.jar gives jarName spring-core and jarVersion 5.3.9; the version
    // is parsed loosely, so short versions such as 5.3 are accepted.
    final Pattern springJarPattern =
        Pattern.compile("(?<jarName>spring-.*)-(?<jarVersion>\\d.*).jar");
    this.springVersions =
        artifacts.stream()
            .map(Path::getFileName)
            .map(Path::toString)
            .map(springJarPattern::matcher)
            .filter(Matcher::matches)
            .collect(
                CollectorUtils.toLinkedHashMap(
                    matcher -> matcher.group("jarName"),
                    matcher ->
                        new Semver(matcher.group("jarVersion"), Semver.SemverType.LOOSE)));
  }

  public SpringCompatibility(final Map<String, Semver> springVersions) {
    // The caller's map is wrapped in a read-only view rather than copied.
    this.springVersions = Collections.unmodifiableMap(springVersions);
  }

  public final Map<String, Semver> getSpringVersions() {
    return springVersions;
  }

  /**
   * Method to check if there exists version mismatches on springs core packages and report
   * incompatible versions if any mismatches exists.
   */
  public final void checkCompatibility(final String framework) {
    final CompatibilityTable compatibilityTable;
    // spring-boot and spring-boot-test share the Boot table.
    if ("spring-boot".equals(framework) || "spring-boot-test".equals(framework)) {
      compatibilityTable = springBootCompatibility;
    } else if ("spring-security-web".equals(framework)) {
      compatibilityTable = springSecurityCompatibility;
    } else {
      compatibilityTable = null;
      assert false
          : String.format(
              "Unsupported %s, expected %s, %s or %s",
              framework, "spring-boot", "spring-boot-test", "spring-security-web");
    }

    // The check is skipped when the framework jar is absent, when the spring-core version is not a
    // key in the table, or when the framework version is in that key's set. Example: core 5.3.0
    // maps to {2.5.0, 2.4.0}, and spring-boot 2.3.0 is not in the set, so execution continues to
    // the throw.
    final boolean springBootSupportedComponent = springVersions.get(framework) != null;
    // Unknown core versions are not checked.
    final boolean skipSanityCheck =
        !springBootSupportedComponent
            || Optional.ofNullable(compatibilityTable.compatibleWith(springVersions.get("spring-core")))
                .map(compatible -> compatible.contains(springVersions.get(framework)))
                .orElse(true);
    if (skipSanityCheck) {
      return;
    }
    // The formatted string is used only by the assertion below; the suggestion itself is the first
    // version in file order.
    final Optional<String> corePackageMismatch =
        compatibilityTable.compatibleWith(springVersions.get("spring-core")).stream()
            .map(semver -> String.format("%s:%s", framework, semver))
            .findFirst();
    final Optional<Semver> suggestBootVersion =
        compatibilityTable.compatibleWith(springVersions.get("spring-core")).stream().findFirst();
    assert corePackageMismatch.isPresent()
        : String.format("Expected compatible version with core for %s", framework);
   // The exception carries the current core dependency, the current framework dependency and the
   // suggested framework version.
   throw new BaseException(
         new SpringCoreIncompatibleMessage(
             DependencyDetector.CORE.createDependency(springVersions.get("spring-core")),
             createFrameworkDependency(framework, springVersions.get(framework)),
             createFrameworkDependency(framework, suggestBootVersion.get())));
  }

  private static Dependency createFrameworkDependency(
      final String framework, final Semver version) {
    assert "spring-boot".equals(framework)
            || "spring-boot-test".equals(framework)
            || "spring-security-web".equals(framework)
        : "expected spring-boot, spring-boot-test or spring-security-web but got " + framework;
    // Any name other than spring-boot or spring-boot-test falls through to SECURITY_WEB.
    if ("spring-boot".equals(framework)) {
      return DependencyDetector.BOOT.createDependency(version);
    }
    if ("spring-boot-test".equals(framework)) {
      return DependencyDetector.BOOT_TEST.createDependency(version);
    } else {
      return DependencyDetector.SECURITY_WEB.createDependency(version);
    }
  }
}
