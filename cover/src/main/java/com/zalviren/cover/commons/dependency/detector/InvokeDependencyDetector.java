package com.zalviren.cover.commons.dependency.detector;

import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.vdurmont.semver4j.Semver;
import com.vdurmont.semver4j.SemverException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Detects a dependency through the use of a static no-arg string returning method */
public class InvokeDependencyDetector implements DependencyDetector {

  /** The related dependency type */
  private final DependencyType dependencyType;
  /** The method to invoke */
  private final MethodIdentifier methodId;

  /**
   * @see #getName()
   */
  public InvokeDependencyDetector(DependencyType dependencyType, MethodIdentifier methodId) {
    // Fields are stored before the assert, which only runs when assertions are enabled and
    // otherwise leaves the descriptor unchecked.
    this.dependencyType = dependencyType;
    this.methodId = methodId;
    assert "()Ljava/lang/String;".equals(methodId.descriptor)
        : "Expected a static no-arg method returning a String";
  }

  /** An invoke detector should have a related dependency type */
  @Override
  public String getName() {
    return dependencyType.getName();
  }

  /** An invoke detector should have a related dependency type */
  @Override
  public DependencyType getDependencyType() {
    return dependencyType;
  }

  /** The presence of the class containing the method determines whether the detector is present */
  @Override
  public boolean isPresent(ClassLoader classLoader) {
    try {
      // Only the declaring class is loaded here; the method is not looked up, so getVersion can
      // still fail when this returns true.
      classLoader.loadClass(methodId.className);
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  /**
   * Invokes the method expecting it to return a string containing the version number
   *
   * @throws DependencyDetectorException if the version number could not be determined
   */
  @Override
  public Semver getVersion(ClassLoader classLoader) throws DependencyDetectorException {
    try {
      final Class<?> clazz = classLoader.loadClass(methodId.className);
      // With no parameter types this finds only a public no-arg method, inherited ones included.
      final Method method = clazz.getMethod(methodId.methodName);
      // The null receiver suits a static method; exceptions thrown by the target arrive wrapped in
      // InvocationTargetException.
      final Object result = method.invoke(null);
      if (result == null) {
        throw new DependencyDetectorException(
            String.format(
                "Failed to determine %s version by invoking %s; result was null",
                getName(), methodId));
      }
      // LOOSE parsing accepts short forms such as "5.1" that strict semver rejects.
      return new Semver((String) result, Semver.SemverType.LOOSE);
    } catch (SemverException
        | ClassNotFoundException
        | NoSuchMethodException
        | IllegalAccessException
        | InvocationTargetException e) {
      // Every lookup, access, invocation and parse failure becomes one checked exception that
      // keeps the cause.
      throw new DependencyDetectorException(
          String.format(
              "Failed to determine %s version by invoking %s", getName(), methodId),
          e);
    }
  }

  /** @return debugging info for this detector */
  @SuppressWarnings("StringBufferReplaceableByString")
  @Override
  public String toString() {
    StringBuilder builder =
        new StringBuilder("Detector:  ")
            .append(getClass().getName())
            .append("\nMethodId:  ")
            .append(methodId.toPrettyString(MethodIdentifier.Qualification.SIMPLY_QUALIFIED));
    return builder.toString();
  }
}
