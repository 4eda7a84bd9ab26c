/*
 * Obtains a version by calling a public static no-argument method that returns a String, found by
 * name through the given class loader. isPresent only checks that the class loads. detectVersion
 * loads the class again, looks up and invokes the method, and parses the result loosely as semver.
 * Reflection and parse failures are turned into a DetectionException.
 */
package com.zalviren.cover.commons.dependency.detectors;

import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.vdurmont.semver4j.Semver;
import com.vdurmont.semver4j.SemverException;
import lombok.SneakyThrows;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StaticMethodDetector implements VersionDetector {
  private final DependencyType dependency;
  private final MethodIdentifier methodReference;

  public StaticMethodDetector(DependencyType dependency, MethodIdentifier methodReference) {
    this.dependency = dependency;
    this.methodReference = methodReference;
    // The descriptor is the JVM form for no parameters returning String; this check runs only with
    // assertions enabled, while detectVersion looks the method up by name alone.
    assert ("()Ljava/lang/String;").equals(methodReference.descriptor)
        : "Expected a static no-arg method returning a String";
  }

  @Override
  public final String dependencyName() {
    return dependency.getName();
  }

  @Override
  public DependencyType dependency() {
    return dependency;
  }

  @Override
  public final boolean isPresent(ClassLoader loader) {
    try {
      // Loading the class is enough to count as present; the method itself is not looked up here.
      @SuppressWarnings("unused")
      Class<?> ignored = loader.loadClass(methodReference.className);
      return true;
    } catch (ClassNotFoundException ex) {
      return false;
    }
  }

  @Override
  @SneakyThrows
  public final Semver detectVersion(ClassLoader loader) {
    try {
      Class<?> delegateClass = loader.loadClass(methodReference.className);
      // getMethod finds only public methods, and with no parameter types given it matches the
      // no-argument overload.
      Method method = delegateClass.getMethod(methodReference.methodName);
      // A null receiver is accepted because the method is static.
      Object detectedVersion = method.invoke(null);
      if (detectedVersion == null) {
        // DetectionException is not in the catch list below, so this one propagates unchanged.
        throw new DetectionException(
            String.format(
                "Failed to determine %s version by invoking %s; result was null",
                dependency.getName(), methodReference));
      }
      return new Semver((String) detectedVersion, Semver.SemverType.LOOSE);
    } catch (SemverException
        | ClassNotFoundException
        | NoSuchMethodException
        | IllegalAccessException
        | InvocationTargetException ex) {
      throw new DetectionException(
          String.format(
              "Failed to determine %s version by invoking %s", dependency.getName(), methodReference),
          ex);
    }
  }

  @Override
  public String toString() {
    return "Detector:  "
        + getClass().getName()
        + "\n"
        + "MethodId:  "
            + methodReference.toPrettyString(MethodIdentifier.Qualification.SIMPLY_QUALIFIED);
  }
}
