package com.zalviren.cover.commons.dependency.detectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import org.hamcrest.Matcher;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

/** Library versions detected on a project's class path, as the environment checks ask for them. */
class DependencyDetectorsTest {

  private static String jarOf(Class<?> type) throws URISyntaxException {
    return Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
  }

  @Test
  void detectsVersionsFromTheJarsOnTheClasspath() throws Exception {
    Classpath classpath =
        Classpath.parseClasspath(jarOf(Mockito.class) + File.pathSeparator + jarOf(Matcher.class));
    DependencyDetectors detectors = new DependencyDetectors();

    assertEquals(
        "org.mockito:mockito-core:4.11.0",
        detectors.mockitoCore().detectDependency(classpath).toString());
    assertEquals("2.2", detectors.hamcrest().detectDependency(classpath).getVersion().toString());

    assertFalse(detectors.derby().isPresent(Mockito.class.getClassLoader()));
    assertThrows(DetectionException.class, () -> detectors.derby().detectDependency(classpath));
  }

  @Test
  void readsTheJUnitVersionThroughItsStaticMethod() {
    StaticMethodDetector detector = new StaticMethodDetector(DependencyType.JUNIT,
        MethodIdentifier.parse("junit.runner.Version.id:()Ljava/lang/String;"));

    assertEquals("4.13.2", detector.detectVersion(getClass().getClassLoader()).toString());
  }
}
