/*
 * Builds the set of dependency detectors. Each public no-argument factory method returns a new
 * detector, and stream() finds those methods by reflection and invokes them on this instance, so
 * adding a public factory method is enough to register a detector. Most detectors pair a
 * dependency type with a marker class resource and read a version from that JAR's manifest or
 * Maven pom.properties, or by calling a version method. Anonymous subclasses rewrite
 * library-specific version strings before they are parsed. Package-private factories are skipped
 * by stream() and reached only through the FallbackDependencyDetector composites that chain them.
 */
package com.zalviren.cover.commons.dependency.detector;

import static com.zalviren.cover.commons.dependency.DependencyType.*;
import static com.zalviren.cover.commons.dependency.detector.Hamcrest1DependencyDetector.HAMCREST_2_0_INDICATOR;

import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.Modifiers;
import com.vdurmont.semver4j.Semver;

import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Factory for {@link DependencyDetector detectors}. Every public no-argument method returning a
 * detector is collected by {@link DependencyDetectors#stream()}.
 */
@SuppressWarnings("unused")
public class DependencyDetectors {

  /**
   * The filters keep public, parameterless methods whose return type can hold a
   * DependencyDetector. This method is excluded because its return type is Stream. The stream is
   * lazy, so factory methods are invoked only as it is consumed, and each call to stream()
   * produces new detector instances.
   */
  @VisibleForTesting
  public Stream<DependencyDetector> stream() {
    return ClassUtils.getDeclaredMethods(DependencyDetectors.class).stream()
        .filter(m -> m.getReturnType().isAssignableFrom(DependencyDetector.class))
        .filter(m -> m.getParameterCount() == 0)
        .filter(m -> new Modifiers(m.getModifiers()).isPublic())
        .map(
            m -> {
              // The mapping lambda cannot throw checked exceptions, so reflective failures are
              // rethrown as IllegalStateException and surface when the stream is consumed.
              try {
                // The factories are instance methods, so they are invoked on this instance.
                return (DependencyDetector) m.invoke(this);
              } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException(e);
              }
            });
  }

  /**
   * Uses the marker-class detector, which reports only 1.x versions.
   */
  public DependencyDetector detectHamcrest1() {
    return new Hamcrest1DependencyDetector();
  }

  public DependencyDetector detectHamcrest2() {
    // Keyed on the same Hamcrest 2.0 marker class that makes Hamcrest1DependencyDetector refuse to
    // report a version, so a loader with that marker is not reported as 1.x by the other detector.
    return new ManifestDependencyDetector(HAMCREST, HAMCREST_2_0_INDICATOR, "Bundle-Version") {
      // Only a whole-string match of the major.minor.0.rcN form is rewritten. replaceFirst returns
      // any other text unchanged, so a plain 2.1 reaches the base parser as is.
      private final Pattern pattern =
          Pattern.compile("^(?<major>\\d+)\\.(?<minor>\\d+)\\.0\\.rc(?<rc>\\d+)$");

      @Override
      protected Semver parseVersion(String text) {
        // Turns a manifest version like 2.0.0.rc1 into 2.0-rc1
        return super.parseVersion(pattern.matcher(text).replaceFirst("$1.$2-rc$3"));
      }
    };
  }

  public DependencyDetector detectJavaCacheAPI() {
    return new ManifestDependencyDetector(
        CACHE_API, "javax/cache/Cache.class", "Bundle-Version") {
      // Turns a trailing .RC1 or .PFD qualifier into a pre-release tag, for example 1.0.0.PFD
      // becomes 1.0.0-PFD. Other suffixes, such as .RC2, pass through untouched.
      private final Pattern pattern = Pattern.compile("^(?<base>.*)\\.(?<suffix>RC1|PFD)$");

      @Override
      protected Semver parseVersion(String text) {
        return super.parseVersion(pattern.matcher(text).replaceFirst("$1-$2"));
      }
    };
  }

  public DependencyDetector detectJavaServletAPI() {
    return new ManifestDependencyDetector(
        JAVAX_SERVLET_API, "javax/servlet/Servlet.class", "Implementation-Version");
  }

  /**
   * There is no parseVersion override here, so the Implementation-Version text goes to the base
   * class's parsing unchanged.
   */
  public DependencyDetector detectJUnitJupiterApi() {
    return new ManifestDependencyDetector(
        JUNIT_JUPITER_API, "org/junit/jupiter/api/Assertions.class", "Implementation-Version");
  }

  public DependencyDetector detectJunitJupiterParams() {
    return new ManifestDependencyDetector(
        JUNIT_JUPITER_PARAMS,
        "org/junit/jupiter/params/ParameterizedTest.class",
        "Implementation-Version");
  }

  public DependencyDetector detectJUnitVintageEngine() {
    return new ManifestDependencyDetector(
        JUNIT_VINTAGE_ENGINE,
        "org/junit/vintage/engine/VintageTestEngine.class",
        "Implementation-Version");
  }

  /**
   * Tries the jakarta.annotation marker first and then the older javax.annotation marker. Both
   * read the same jakartaee-api pom.properties, so only the marker class differs between the two
   * delegates.
   */
  public DependencyDetector detectJakarta() {
    return new FallbackDependencyDetector(detectJakarta9AndAbove(), detectJakarta8());
  }

  /**
   * Not public, so stream() does not register it on its own; detectJakarta reaches it as the first
   * delegate.
   */
  @VisibleForTesting
  DependencyDetector detectJakarta9AndAbove() {
    return new PomPropertiesDetector(
        JAKARTA_JAKARTAEE_API,
        "jakarta/annotation/Resource.class",
        "META-INF/maven/jakarta.platform/jakarta.jakartaee-api",
        "version");
  }

  /**
   * Not public, so stream() skips it; it is detectJakarta's second delegate.
   */
  @VisibleForTesting
  DependencyDetector detectJakarta8() {
    return new PomPropertiesDetector(
        JAKARTA_JAKARTAEE_API,
        "javax/annotation/Resource.class",
        "META-INF/maven/jakarta.platform/jakarta.jakartaee-api",
        "version");
  }

  /**
   * These are raw pom.properties version strings, compared by exact text in the Java EE detectors
   * below and mapped to platform versions 7.0, 6.0, 8.0 and 8.0.1.
   */
  protected static final String JAVAEE7_POMPROPERTIES_VERSION = "4.0-SNAPSHOT";
  protected static final String JAVAEE6_POMPROPERTIES_VERSION = "3.0-SNAPSHOT";
  protected static final String JAVAEE8_POMPROPERTIES_VERSION = "5.0-SNAPSHOT";
  protected static final String JAVAEE801_POMPROPERTIES_VERSION = "5.0.1";

  /**
   * Tries the GlassFish javaee-api pom, whose versions map to 7 or 8, before the
   * javaee.api-compact pom used for 6.
   */
  public DependencyDetector detectJavaee() {
    return new FallbackDependencyDetector(detectJavaee7And8(), detectJavaee6());
  }

  @VisibleForTesting
  DependencyDetector detectJavaee7And8() {
    return new PomPropertiesDetector(
        JAVAEE_API,
        "javax/annotation/Resource.class",
        "META-INF/maven/org.glassfish.main/javaee-api",
        "version") {
      @Override
      public Semver getVersion(ClassLoader classLoader) throws DependencyDetectorException {
        Semver version = super.getVersion(classLoader);

        // The switch can use the constants as case labels because they are compile-time constant
        // strings. For example, a pom version of 4.0-SNAPSHOT yields 7.0 and 5.0.1 yields 8.0.1,
        // keeping the parsed Semver type. Any other value is returned as parsed.
        switch (version.getValue()) {
          case JAVAEE7_POMPROPERTIES_VERSION:
            return new Semver("7.0", version.getType());
          case JAVAEE8_POMPROPERTIES_VERSION:
            return new Semver("8.0", version.getType());
          case JAVAEE801_POMPROPERTIES_VERSION:
            return new Semver("8.0.1", version.getType());
          default:
            return version;
        }
      }
    };
  }

  @VisibleForTesting
  DependencyDetector detectJavaee6() {
    return new PomPropertiesDetector(
        JAVAEE_API,
        "javax/annotation/Resource.class",
        "META-INF/maven/javax.javaee.api/javaee.api-compact",
        "version") {
      @Override
      public Semver getVersion(ClassLoader classLoader) throws DependencyDetectorException {
        // Only the exact value 3.0-SNAPSHOT is remapped, to 6.0. Any other version in this pom is
        // returned as parsed.
        Semver version = super.getVersion(classLoader);
        // Use a crude test for the 6.0 specific version.
        if (version.getValue().equals(JAVAEE6_POMPROPERTIES_VERSION)) {
          return new Semver("6.0", version.getType());
        }

        return version;
      }
    };
  }

  public DependencyDetector detectJUnitJupiterEngine() {
    return new ManifestDependencyDetector(
        JUNIT_JUPITER_ENGINE, "org/junit/jupiter/engine/JupiterTestEngine.class", "Implementation-Version");
  }

  /**
   * The method is named as owner.method:descriptor, here a static-style reference to
   * junit.runner.Version.id taking no arguments and returning String.
   */
  public DependencyDetector detectJUnitOriginal() {
    return new InvokeDependencyDetector(
        JUNIT, MethodIdentifier.parse("junit.runner.Version.id:()Ljava/lang/String;"));
  }

  public DependencyDetector detectJUnitPlatformEngine() {
    return new ManifestDependencyDetector(
        JUNIT_PLATFORM_ENGINE, "org/junit/platform/engine/TestEngine.class", "Implementation-Version");
  }

  public DependencyDetector detectJUnitPlatformLauncher() {
    return new ManifestDependencyDetector(
        JUNIT_PLATFORM_LAUNCHER, "org/junit/platform/launcher/Launcher.class", "Implementation-Version");
  }

  /**
   * Delegates are tried in order: the version method, then the manifest, then pom.properties. The
   * first success is then post-processed. The three rewrites below are checked in order, only the
   * first pattern that matches the whole original string applies, and its result is re-parsed as
   * LOOSE.
   */
  public DependencyDetector detectTestNG() {
    return new FallbackDependencyDetector(
        detectTestNGInvoke(), detectTestNGManifest(), detectTestNGPomProperties()) {

      // Matches versions of the form <version>.beta<qualifier>
      private final Pattern versionDotBetaPattern = Pattern.compile("(.*)\\.(beta.*)");

      private final Pattern sixSomethingZeroPattern = Pattern.compile("(6\\.\\d+)\\.0");

      private final Pattern versionDashTimestampPattern = Pattern.compile("(.*)-\\d{12}");

      @SuppressWarnings("SpellCheckingInspection")
      @Override
      public Semver getVersion(ClassLoader classLoader) throws DependencyDetectorException {
        Semver version = super.getVersion(classLoader);

        // Example: 7.0.0.beta1 becomes 7.0.0-beta1, because the greedy first group stops at the
        // last dot before beta.
        Matcher versionDotBetaMatcher = versionDotBetaPattern.matcher(version.getOriginalValue());
        if (versionDotBetaMatcher.matches()) {
          return new Semver(versionDotBetaMatcher.replaceAll("$1-$2"), Semver.SemverType.LOOSE);
        }

        // Example: 6.14.0 becomes 6.14. Neither 6.14.3 nor 7.0.0 matches, since the string must
        // start with 6 and end in .0.
        Matcher sixSomethingZeroMatcher = sixSomethingZeroPattern.matcher(version.getOriginalValue());
        if (sixSomethingZeroMatcher.matches()) {
          return new Semver(sixSomethingZeroMatcher.replaceAll("$1"), Semver.SemverType.LOOSE);
        }

        // Strip a trailing -<12 digit timestamp>
        Matcher versionDashTimestampMatcher = versionDashTimestampPattern.matcher(version.getOriginalValue());
        // Example: 6.9.13-123456789012 becomes 6.9.13. Exactly twelve digits must follow the dash,
        // so a shorter or longer number is kept.
        if (versionDashTimestampMatcher.matches()) {
          return new Semver(versionDashTimestampMatcher.replaceAll("$1"), Semver.SemverType.LOOSE);
        }

        // Values matching none of the patterns keep the parse from whichever delegate succeeded.
        return version;
      }
    };
  }

  @VisibleForTesting
  DependencyDetector detectTestNGManifest() {
    // Several manifest attribute names are passed. Which one is used first is decided by
    // ManifestDependencyDetector.
    return new ManifestDependencyDetector(
        TESTNG, "org/testng/TestNG.class", "Implementation-Version", "Bundle-Version", "Specification-Version");
  }

  @VisibleForTesting
  DependencyDetector detectTestNGInvoke() {
    // This is the first delegate in detectTestNG. It names
    // org.testng.internal.Version.getVersionString, a no-argument method returning String.
    return new InvokeDependencyDetector(
        TESTNG, MethodIdentifier.parse("org.testng.internal.Version.getVersionString:()Ljava/lang/String;"));
  }

  @VisibleForTesting
  DependencyDetector detectTestNGPomProperties() {
    // This is the last resort in detectTestNG: the version property of TestNG's Maven
    // pom.properties, located through the TestNG.class marker.
    return new PomPropertiesDetector(
        TESTNG, "org/testng/TestNG.class", "META-INF/maven/org.testng/testng", "version");
  }

  public DependencyDetector detectKotlinStandardLibrary() {
    return new ManifestDependencyDetector(
        KOTLIN_STDLIB, "kotlin/ExceptionsKt.class", "Implementation-Version") {
      private final Pattern pattern = Pattern.compile("-release-.*");

      @Override
      protected Semver parseVersion(String text) {
        // Example: 1.3.72-release-468 is cut at the start of the match to 1.3.72. Text without the
        // suffix is parsed whole.
        Matcher matcher = pattern.matcher(text);

        // Trim off a `-release-...` suffix
        if (matcher.find()) {
          return super.parseVersion(text.substring(0, matcher.start()));
        }

        return super.parseVersion(text);
      }
    };
  }

  public DependencyDetector detectKotlinTest() {
    return new ManifestDependencyDetector(
            KOTLIN_TEST, "kotlin/test/Asserter.class", "Implementation-Version") {
      private final Pattern pattern = Pattern.compile("-release-.*");

      @Override
      protected Semver parseVersion(String text) {
        // Same trimming as the standard library detector, for example 1.4.0-release-329 parses as
        // 1.4.0.
        Matcher matcher = pattern.matcher(text);

        // Trim off a `-release-...` suffix
        if (matcher.find()) {
          return super.parseVersion(text.substring(0, matcher.start()));
        }

        return super.parseVersion(text);
      }
    };
  }

  public DependencyDetector detectMockitoCore() {
    return new ManifestDependencyDetector(
        MOCKITO_CORE, "org/mockito/Mockito.class", "Bundle-Version", "Implementation-Version") {

      // Example: 2.0.0.beta becomes 2.0.0-beta and 3.0.0.RC1 becomes 3.0.0-RC1, so the qualifier
      // becomes a pre-release tag. Plain three-part versions pass through unchanged.
      private final Pattern pattern = Pattern.compile("(\\d+\\.\\d+\\.\\d+)\\.((beta|rc|RC).*)");

      @Override
      protected Semver parseVersion(String text) {
        return super.parseVersion(pattern.matcher(text).replaceFirst("$1-$2"));
      }
    };
  }

  public DependencyDetector detectMockitoJunitJupiter() {
    return new ManifestDependencyDetector(
        MOCKITO_JUNIT_JUPITER,
        "org/mockito/junit/jupiter/MockitoExtension.class",
        "Bundle-Version",
        "Implementation-Version") {

      // Same qualifier rewrite as detectMockitoCore, for example 2.1.0.rc1 becomes 2.1.0-rc1.
      private final Pattern pattern = Pattern.compile("(\\d+\\.\\d+\\.\\d+)\\.((beta|rc|RC).*)");

      @Override
      protected Semver parseVersion(String text) {
        return super.parseVersion(pattern.matcher(text).replaceFirst("$1-$2"));
      }
    };
  }

  /**
   * Marker class paths here and below are resource names in slash form ending in .class, not
   * binary class names.
   */
  public DependencyDetector detectSpringBoot() {
    return new ManifestDependencyDetector(
        SPRING_BOOT,
        "org/springframework/boot/SpringApplication.class",
        "Implementation-Version");
  }

  public DependencyDetector detectSpringBootTest() {
    return new ManifestDependencyDetector(
        SPRING_BOOT_TEST,
        "org/springframework/boot/test/context/SpringBootTest.class",
        "Implementation-Version");
  }

  public DependencyDetector detectSpringCore() {
    return new ManifestDependencyDetector(
        SPRING_CORE, "org/springframework/core/Constants.class", "Implementation-Version");
  }

  public DependencyDetector detectSpringWeb() {
    return new ManifestDependencyDetector(
        SPRING_WEB,
        "org/springframework/web/context/WebApplicationContext.class",
        "Implementation-Version");
  }

  public DependencyDetector detectSpringWebMVC() {
    return new ManifestDependencyDetector(
        SPRING_WEBMVC,
        "org/springframework/web/servlet/mvc/Controller.class",
        "Implementation-Version");
  }

  /**
   * Both Implementation-Version and Bundle-Version are passed for the Spring Security detectors,
   * unlike the other Spring detectors.
   */
  public DependencyDetector detectSpringSecurityConfig() {
    return new ManifestDependencyDetector(
        SPRING_SECURITY_CONFIG,
        "org/springframework/security/config/http/SecurityFilters.class",
        "Implementation-Version",
        "Bundle-Version");
  }

  public DependencyDetector detectSpringSecurityWeb() {
    return new ManifestDependencyDetector(
        SPRING_SECURITY_WEB,
        "org/springframework/security/web/PortResolver.class",
        "Implementation-Version",
        "Bundle-Version");
  }

  public DependencyDetector detectSpringTest() {
    return new ManifestDependencyDetector(
        SPRING_TEST,
        "org/springframework/test/context/TestContext.class",
        "Implementation-Version");
  }

  public DependencyDetector detectSpringBootTestAutoconfigure() {
    return new ManifestDependencyDetector(
        SPRING_BOOT_TEST_AUTOCONFIGURE,
        "org/springframework/boot/test/autoconfigure/orm/jpa/DataJpaTest.class",
        "Implementation-Version");
  }

  public DependencyDetector detectReactorCore() {
    return new ManifestDependencyDetector(
        REACTOR_CORE, "reactor/core/publisher/Flux.class", "Implementation-Version");
  }

  public DependencyDetector detectReactorTest() {
    return new ManifestDependencyDetector(
        REACTOR_TEST, "reactor/test/StepVerifierOptions.class", "Implementation-Version");
  }

  public DependencyDetector detectJacksonDatabind() {
    return new ManifestDependencyDetector(
        JACKSON_DATABIND, "com/fasterxml/jackson/databind/type/MapType.class", "Implementation-Version");
  }

  public DependencyDetector detectSpringBootStarterWebflux() {
    return new DependencyDetector() {
      @Override
      public DependencyType getDependencyType() {
        return SPRING_BOOT_STARTER_WEBFLUX;
      }

      @Override
      public boolean isPresent(ClassLoader classLoader) {
        // TODO proper implementation
        return false;
      }

      @Override
      public Semver getVersion(ClassLoader classLoader) throws DependencyDetectorException {
        // TODO proper implementation
        return new Semver("1.1.1");
      }
    };
  }

  public DependencyDetector detectHibernateCore() {
    return new ManifestDependencyDetector(
        HIBERNATE_CORE, "org/hibernate/StatelessSession.class", "Implementation-Version");
  }

  public DependencyDetector detectH2() {
    return new ManifestDependencyDetector(H2, "org/h2/Driver.class", "Implementation-Version");
  }

  public DependencyDetector detectHsqldb() {
    return new ManifestDependencyDetector(
        HSQLDB, "org/hsqldb/jdbcDriver.class", "Implementation-Version");
  }

  public DependencyDetector detectDerby() {
    return new ManifestDependencyDetector(
        DERBY, "org/apache/derby/mbeans/JDBCMBean.class", "Bundle-Version") {
      // Derby's Bundle-Version packs patch and build into its third component, and dividing by
      // this limit splits them apart.
      private final int BUILD_LIMIT = 1_000_000;
      private final Pattern pattern =
          Pattern.compile(
              "(?<major>\\d+)\\.(?<minor>\\d+)\\.(?<patchAndBuild>\\d+)\\.\\d+");

      @Override
      protected Semver parseVersion(String text) {
        Matcher matcher = pattern.matcher(text);

        // Text that is not exactly four dot-separated numbers goes to the base parser unchanged.
        if (!matcher.matches()) {
          return super.parseVersion(text);
        }

        // The groups hold only digits, so parsing fails only for numbers too large for an unsigned
        // 32-bit int, which throw NumberFormatException.
        int major = Integer.parseUnsignedInt(matcher.group("major"));
        int minor = Integer.parseUnsignedInt(matcher.group("minor"));
        int patchAndBuild = Integer.parseUnsignedInt(matcher.group("patchAndBuild"));
        // Example: for 10.14.2000001.1234, the patch is 2000001 / 1000000 = 2 and the build is
        // 2000001 % 1000000 = 1, giving 10.14.2.1. The fourth manifest component is not used.
        int patch = patchAndBuild / BUILD_LIMIT;
        int build = patchAndBuild % BUILD_LIMIT;

        return new Semver(String.format("%d.%d.%d.%d", major, minor, patch, build));
      }
    };
  }
}
