package com.zalviren.cover.commons.dependency.detectors;

import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.vdurmont.semver4j.Semver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Factory for the detector of each known dependency; every call returns a new detector.
 */
public final class DependencyDetectors {
  public DependencyDetectors() {}

  /**
   * Calls a no-argument detector method on this instance; reflection failures, including
   * exceptions thrown by the method, become unchecked IllegalStateException.
   */
  private VersionDetector invokeDetector(Method detectorMethod) {
    try {
      return (VersionDetector) detectorMethod.invoke(this);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Version detection for Hamcrest is done by looking at the OSGi bundle version in the
   * manifest.
   */
  public final VersionDetector hamcrest() {
    return new ManifestDetector(
        DependencyType.HAMCREST, "org/hamcrest/io/FileMatchers.class", "Bundle-Version") {
      // Matches only the x.y.0.rcN form; other bundle versions reach the parser unchanged, as
      // replaceFirst leaves non-matching input as is.
      private final Pattern rcPattern =
          Pattern.compile("^(?<major>\\d+)\\.(?<minor>\\d+)\\.0\\.rc(?<rc>\\d+)$");

      @Override
      protected Semver parseVersion(String rawVersion) {
        // Bundle versions such as 2.2.0.rc1 become 2.2-rc1.
        return super.parseVersion(rcPattern.matcher(rawVersion).replaceFirst("$1.$2-rc$3"));
      }
    };
  }

  /** JakartaEE POM version detection */
  public final VersionDetector jakartaEeApi() {
    // Both delegates read the same pom.properties path and differ only in marker class; the
    // jakarta namespace is tried first, then javax.
    return new CompositeDetector(
        new PomPropertiesDetector(
            DependencyType.JAKARTA_JAKARTAEE_API,
            "jakarta/annotation/Resource.class",
            "META-INF/maven/jakarta.platform/jakarta.jakartaee-api",
            "version"),
        new PomPropertiesDetector(
            DependencyType.JAKARTA_JAKARTAEE_API,
            "javax/annotation/Resource.class",
            "META-INF/maven/jakarta.platform/jakarta.jakartaee-api",
            "version"));
  }

  /**
   * JavaEE POM version detection. Some published Maven versions are mapped to the JavaEE
   * release they stand for (4.0-SNAPSHOT to 7.0, 5.0-SNAPSHOT to 8.0, 5.0.1 to 8.0.1 and
   * 3.0-SNAPSHOT to 6.0).
   */
  public final VersionDetector javaEeApi() {
    return new CompositeDetector(
        new PomPropertiesDetector(
            DependencyType.JAVAEE_API,
            "javax/annotation/Resource.class",
            "META-INF/maven/org.glassfish.main/javaee-api",
            "version") {
          @Override
          public Semver detectVersion(ClassLoader applicationClassLoader) {
            // A DetectionException from the parent still propagates, thrown undeclared by its
            // sneaky throw.
            Semver mavenVersion = super.detectVersion(applicationClassLoader);
            // Matching uses the parsed value and keeps the delegate's Semver type; anything not
            // listed is returned as read.
            switch (mavenVersion.getValue()) {
              case "4.0-SNAPSHOT":
                return new Semver("7.0", mavenVersion.getType());
              case "5.0-SNAPSHOT":
                return new Semver("8.0", mavenVersion.getType());
              case "5.0.1":
                return new Semver("8.0.1", mavenVersion.getType());
              default:
                return mavenVersion;
            }
          }
        },
        new PomPropertiesDetector(
            DependencyType.JAVAEE_API,
            "javax/annotation/Resource.class",
            "META-INF/maven/javax.javaee.api/javaee.api-compact",
            "version") {
          @Override
          public Semver detectVersion(ClassLoader applicationClassLoader) {
            Semver mavenVersion = super.detectVersion(applicationClassLoader);
            if (mavenVersion.getValue().equals("3.0-SNAPSHOT")) {
              return new Semver("6.0", mavenVersion.getType());
            }
            return mavenVersion;
          }
        });
  }

  /**
   * TestNG version detection prefers the static method `Version.getVersionString`, falling back
   * to the manifest keys and then to pom.properties.
   *
   * <p>Beta qualifiers, a trailing ".0" on 6.x versions and twelve digit timestamp suffixes are
   * normalised using string patterns.
   */
  public final VersionDetector testNg() {
    // Delegates are tried in this order: the static method, then the manifest keys, then
    // pom.properties. The rewrites below apply to whichever succeeded.
    return new CompositeDetector(
        new StaticMethodDetector(
            DependencyType.TESTNG,
            MethodIdentifier.parse("org.testng.internal.Version.getVersionString:()Ljava/lang/String;")),
        new ManifestDetector(
            DependencyType.TESTNG,
            "org/testng/TestNG.class",
            "Implementation-Version",
            "Bundle-Version",
            "Specification-Version"),
        new PomPropertiesDetector(
            DependencyType.TESTNG, "org/testng/TestNG.class", "META-INF/maven/org.testng/testng", "version")) {
      private final Pattern betaPattern = Pattern.compile("(.*)\\.(beta.*)");
      private final Pattern sixPattern = Pattern.compile("(6\\.\\d+)\\.0");
      private final Pattern snapshotPattern = Pattern.compile("(.*)-\\d{12}");

      @Override
      public Semver detectVersion(ClassLoader applicationClassLoader) {
        Semver mavenVersion = super.detectVersion(applicationClassLoader);
        // The rules run on the original string and at most one applies, in this order; e.g.
        // 7.0.0.beta1 becomes 7.0.0-beta1.
        Matcher betaMatcher = betaPattern.matcher(mavenVersion.getOriginalValue());
        if (betaMatcher.matches()) {
          return new Semver(betaMatcher.replaceAll("$1-$2"), Semver.SemverType.LOOSE);
        }
        // Only a full match counts: 6.14.0 becomes 6.14, while 6.14.3 is kept.
        Matcher sixMatcher = sixPattern.matcher(mavenVersion.getOriginalValue());
        if (sixMatcher.matches()) {
          return new Semver(sixMatcher.replaceAll("$1"), Semver.SemverType.LOOSE);
        }
        // Drops a twelve digit suffix: 7.5-202201011230 becomes 7.5.
        Matcher snapshotMatcher = snapshotPattern.matcher(mavenVersion.getOriginalValue());
        if (snapshotMatcher.matches()) {
          return new Semver(snapshotMatcher.replaceAll("$1"), Semver.SemverType.LOOSE);
        }
        return mavenVersion;
      }
    };
  }

  /**
   * Mockito Core version detection is done by inspecting the OSGi bundle version string. A beta
   * or rc qualifier separated by a dot is turned into a pre-release suffix.
   */
  public final VersionDetector mockitoCore() {
    return new ManifestDetector(
        DependencyType.MOCKITO_CORE, "org/mockito/Mockito.class", "Bundle-Version", "Implementation-Version") {
      // e.g. 2.0.0.beta5 becomes 2.0.0-beta5 and 5.0.0.RC1 becomes 5.0.0-RC1; versions without
      // such a suffix pass through unchanged.
      private final Pattern suffixPattern =
          Pattern.compile("(\\d+\\.\\d+\\.\\d+)\\.((beta|rc|RC).*)");

      @Override
      protected Semver parseVersion(String rawVersion) {
        return super.parseVersion(suffixPattern.matcher(rawVersion).replaceFirst("$1-$2"));
      }
    };
  }

  /**
   * mockito-junit-jupiter version detection is done by inspecting the OSGi bundle version string.
   * A beta or rc qualifier separated by a dot is turned into a pre-release suffix.
   */
  public final VersionDetector mockitoJunitJupiter() {
    return new ManifestDetector(
        DependencyType.MOCKITO_JUNIT_JUPITER,
        "org/mockito/junit/jupiter/MockitoExtension.class",
        "Bundle-Version",
            "Implementation-Version") {
      // Same rewrite as for mockito-core: 4.0.0.rc1 becomes 4.0.0-rc1.
      private final Pattern suffixPattern =
          Pattern.compile("(\\d+\\.\\d+\\.\\d+)\\.((beta|rc|RC).*)");

      @Override
      protected Semver parseVersion(String rawVersion) {
        return super.parseVersion(suffixPattern.matcher(rawVersion).replaceFirst("$1-$2"));
      }
    };
  }

  /**
   * These single-key manifest detectors fail when the jar has no Implementation-Version, with
   * nothing to fall back on.
   */
  public static VersionDetector springBoot() {
    return new ManifestDetector(
        DependencyType.SPRING_BOOT,
        "org/springframework/boot/SpringApplication.class",
        "Implementation-Version");
  }

  public static VersionDetector springBootTest() {
    return new ManifestDetector(
        DependencyType.SPRING_BOOT_TEST,
        "org/springframework/boot/test/context/SpringBootTest.class",
        "Implementation-Version");
  }

  public static VersionDetector springCore() {
    return new ManifestDetector(
        DependencyType.SPRING_CORE,
        "org/springframework/core/Constants.class",
        "Implementation-Version");
  }

  public static VersionDetector springTest() {
    return new ManifestDetector(
        DependencyType.SPRING_TEST,
        "org/springframework/test/context/TestContext.class",
        "Implementation-Version");
  }

  public static VersionDetector springBootTestAutoconfigure() {
    return new ManifestDetector(
        DependencyType.SPRING_BOOT_TEST_AUTOCONFIGURE,
        "org/springframework/boot/test/autoconfigure/orm/jpa/DataJpaTest.class",
        "Implementation-Version");
  }

  public static VersionDetector jacksonDatabind() {
    return new ManifestDetector(
        DependencyType.JACKSON_DATABIND,
        "com/fasterxml/jackson/databind/type/MapType.class",
        "Implementation-Version");
  }

  /** The version is not detected: this detector is never present and reports a fixed version. */
  public final VersionDetector springBootStarterWebflux() {
    return new VersionDetector() {
      @Override
      public DependencyType dependency() {
        return DependencyType.SPRING_BOOT_STARTER_WEBFLUX;
      }

      @Override
      public boolean isPresent(ClassLoader applicationClassLoader) {
        return false;
      }

      @Override
      public Semver detectVersion(ClassLoader applicationClassLoader) {
        // Returned regardless of the loader, even though isPresent always reports false.
        return new Semver("1.1.1");
      }
    };
  }

  /** Detect the Apache Derby version from the OSGi bundle version */
  public final VersionDetector derby() {
    return new ManifestDetector(
        DependencyType.DERBY, "org/apache/derby/mbeans/JDBCMBean.class", "Bundle-Version") {

      // Bundle versions look like major.minor.patchAndBuild.n, where the third part holds the
      // patch number above a six digit build number.
      private final int buildDivisor = 1000000;
      private final Pattern versionPattern =
          Pattern.compile("(?<major>\\d+)\\.(?<minor>\\d+)\\.(?<patchAndBuild>\\d+)\\.\\d+");

      @Override
      protected Semver parseVersion(String rawVersion) {
        // Bundle versions not in four-part numeric form fall back to plain loose parsing.
        Matcher versionMatcher = versionPattern.matcher(rawVersion);
        if (!versionMatcher.matches()) {
          return super.parseVersion(rawVersion);
        }
        // Each part must fit in an int; longer digit runs throw NumberFormatException.
        int major = Integer.parseUnsignedInt(versionMatcher.group("major"));
        int minor = Integer.parseUnsignedInt(versionMatcher.group("minor"));
        int patchAndBuild = Integer.parseUnsignedInt(versionMatcher.group("patchAndBuild"));

        int patch = patchAndBuild / buildDivisor;
        int build = patchAndBuild % buildDivisor;

        return new Semver(String.format("%d.%d.%d.%d", major, minor, patch, build));
      }
    };
  }

}
