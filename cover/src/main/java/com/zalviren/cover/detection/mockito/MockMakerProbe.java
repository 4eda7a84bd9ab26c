package com.zalviren.cover.detection.mockito;

import com.zalviren.cover.commons.dependency.detectors.DependencyDetectors;
import com.zalviren.cover.commons.dependency.detectors.DetectionException;
import com.vdurmont.semver4j.Semver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

/**
 * Looks at the Mockito on a project's class loader: whether it is there, its version, which mock
 * maker it is configured with, and so whether it can mock static methods and constructions (both
 * need the inline mock maker; static mocking came with Mockito 3.4.0, construction mocking with
 * 3.5.0). The mock maker is the one named in {@code mockito-extensions/org.mockito.plugins.MockMaker},
 * else Mockito's default: the inline one from Mockito 5 on, the subclass one before.
 */
public final class MockMakerProbe {
  private static final String INLINE = "mock-maker-inline";
  private static final String CONFIGURATION = "mockito-extensions/org.mockito.plugins.MockMaker";

  private final ClassLoader classLoader;

  public MockMakerProbe(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  public boolean isMockitoInstalled() {
    return classLoader.getResource("org/mockito/Mockito.class") != null;
  }

  /** The Mockito version, or null when it cannot be read. */
  @Nullable
  public Semver getMockitoVersion() {
    try {
      return new DependencyDetectors().mockitoCore().detectVersion(classLoader);
    } catch (DetectionException | RuntimeException e) {
      return null;
    }
  }

  public String mockMakerName() {
    try (InputStream in = classLoader.getResourceAsStream(CONFIGURATION)) {
      if (in != null) {
        String line = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine();
        if (line != null && !line.trim().isEmpty()) {
          return line.trim();
        }
      }
    } catch (IOException e) {
      // an unreadable configuration leaves Mockito's default
    }
    Semver version = getMockitoVersion();
    return version != null && version.getMajor() >= 5 ? INLINE : "mock-maker-subclass";
  }

  public boolean isInlineMockMakerConfigured() {
    String name = mockMakerName();
    return INLINE.equals(name) || name.endsWith("InlineByteBuddyMockMaker");
  }

  public boolean hasInlineMockMaker() {
    return hasInlineMockMaker(classLoader);
  }

  public boolean hasInlineMockMaker(ClassLoader loader) {
    MockMakerProbe probe = new MockMakerProbe(loader);
    return probe.isMockitoInstalled()
        && loader.getResource("org/mockito/internal/creation/bytebuddy/InlineByteBuddyMockMaker.class") != null
        && probe.isInlineMockMakerConfigured();
  }

  public boolean supportsStaticMocking() {
    return isAtLeast("3.4.0");
  }

  public boolean supportsConstructionMocking() {
    return isAtLeast("3.5.0") && isInlineMockMakerConfigured();
  }

  private boolean isAtLeast(String version) {
    Semver mockito = getMockitoVersion();
    return mockito != null && mockito.isGreaterThanOrEqualTo(version);
  }
}
