package com.zalviren.cover.commons.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vdurmont.semver4j.Semver;
import com.zalviren.cover.commons.mocking.MockitoVersion;
import com.zalviren.cover.utils.CoverConfiguration;
import com.zalviren.cover.utils.DefaultConfiguration;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A setting comes from its system property, else its environment variable, else cover.properties
 * beside the installed jar, else the default.
 */
class CoverPropertiesTest {

  @TempDir Path installation;

  @AfterEach
  void clear() {
    System.clearProperty("cover.jar.path");
    System.clearProperty("com.zalviren.cover.demo");
    System.clearProperty("com.zalviren.cover.experimental.sandbox");
  }

  private CoverProperties installWith(String coverProperties) throws IOException {
    Files.write(installation.resolve("cover.properties"), coverProperties.getBytes());
    System.setProperty("cover.jar.path", installation.resolve("cover.jar").toString());
    return new CoverProperties("cover");
  }

  @Test
  void settingIsReadInOrderOfPrecedence() throws IOException {
    String workingDirectory = System.getenv("DIFFBLUE_WORKING_DIRECTORY");
    CoverProperties properties =
        installWith("cover.demo=file\nworking.directory=file\nother=file\n");
    System.setProperty("com.zalviren.cover.demo", "system");

    assertEquals("system", properties.getProperty("cover.demo", "default"));
    assertEquals(workingDirectory, properties.getProperty("working.directory", "default"));
    assertEquals("file", properties.getProperty("other", "default"));
    assertEquals("default", properties.getProperty("unset", "default"));

    System.setProperty("com.zalviren.cover.experimental.sandbox", "true");
    assertTrue(CoverConfig.getInstance().isSandboxEnabled());
  }

  @Test
  void malformedPropertiesFileFallsBackToDefaults() throws IOException {
    CoverProperties properties = installWith("other=file\nbroken=\\uZZZZ\n");

    assertEquals("default", properties.getProperty("other", "default"));
  }

  @Test
  void defaultsFileHoldsEveryKeyItsReadersRead() {
    assertEquals(new Semver("1.9.5"), DefaultConfiguration.MOCKITO_MINIMUM_VERSION_FOR_JDK8);
    assertEquals(DefaultConfiguration.PER_METHOD_HARD_TIMEOUT, CoverConfiguration.timeout60Seconds);
    assertEquals(
        MockitoVersion.MOCKITO_2_22_0, MockitoVersion.of(new Semver("2.30.0", Semver.SemverType.LOOSE)));
  }
}
