package com.zalviren.advice;

import com.zalviren.analysis.AdviceProvider;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Triple;

/**
 * A cache of information for guiding testing decisions such as mocking.
 * <p>
 * Method advice combines the advice declared on the package, on the enclosing
 * class and on the method itself, later sources overriding earlier ones.
 */
public final class AdviceCache implements AdviceProvider {

  /**
   * Cache of advice obtained from inspecting package-info classes.
   */
  private final LoadingCache<String, TestingAdviceInformation> packageAdviceCache =
      CacheBuilder.newBuilder()
          .concurrencyLevel(1)
          .maximumSize(200)
          .build(CacheLoader.from(this::loadPackageAdvice));

  /**
   * Cache of advice obtained from inspecting classes.
   */
  private final LoadingCache<ClassName, TestingAdviceInformation> classAdviceCache =
      CacheBuilder.newBuilder()
          .concurrencyLevel(1)
          .maximumSize(200)
          .build(CacheLoader.from(this::loadClassAdvice));

  /**
   * Cache of advice obtained from inspecting methods.
   */
  private final LoadingCache<MethodIdentifier, TestingAdviceInformation> methodAdviceCache =
      CacheBuilder.newBuilder()
          .concurrencyLevel(1)
          .maximumSize(200)
          .build(CacheLoader.from(this::loadMethodAdvice));

  /**
   * Cache of advice obtained from inspecting method parameters.
   */
  private final LoadingCache<Triple<MethodIdentifier, Integer, String>, TestingAdviceInformation> parameterAdviceCache =
      CacheBuilder.newBuilder()
          .concurrencyLevel(1)
          .maximumSize(200)
          .build(CacheLoader.from(this::loadParameterAdvice));

  /**
   * Reads advice from advice annotations.
   */
  private final AdviceAnnotationReader annotationReader;

  /**
   * The source of classes, used for getting classes to inspect for advice.
   */
  private final ClassHierarchy classSource;

  /**
   * Create a new {@code AdviceCache}.
   *
   * @param classSource The source of information for advice.
   */
  public AdviceCache(ClassHierarchy classSource) {
    annotationReader = new AdviceAnnotationReader();
    this.classSource = classSource;
  }

  /**
   * Find advice for the given method, including the advice of its class and package.
   *
   * @param methodID Identifies the method to generate advice for.
   * @return If any advice is found on the method, the advice is returned.
   */
  public final TestingAdviceInformation adviceFor(final MethodIdentifier methodID) {
    // Loading a method entry also loads, or reuses, the cached class and package entries it merges
    // with. Each cache keeps at most 200 entries, and an evicted entry is reloaded on its next
    // access.
    return methodAdviceCache.getUnchecked(methodID);
  }

  /**
   * Find any advice made available to all classes in a package.
   *
   * @param packageName The fully qualified name of the package to find advice for
   *                    e.g. {@code com.example.packagename}
   * @return The advice found for all classes in the given package.
   */
  private TestingAdviceInformation loadPackageAdvice(String packageName) {
    // An empty name stands for the default package; loadClassAdvice passes "" when a class has no
    // package name.
    if (packageName.isEmpty()) {
      // The default package has no package-info class, so there is nothing to look up.
      return TestingAdviceInformation.NONE;
    }
    // For example, "com.example" becomes "com/example/package-info".
    String packageAdviceClass = packageName.replace('.', '/') + "/package-info";
    return findClassSource(packageAdviceClass)
        .map(projectClassNode -> annotationReader.readClassAdvice(packageName, projectClassNode))
        .orElse(TestingAdviceInformation.NONE);
  }

  /**
   * Find any advice relating to the given class.
   *
   * @param className The fully qualified name of the class to find advice for
   *                  e.g. {@code com.example.packagename.classname$innerclassname}
   * @return The advice found for the given class.
   */
  private TestingAdviceInformation loadClassAdvice(ClassName className) {
    // First gain advice from the package as it is applicable here too.
    TestingAdviceInformation packageAdvice =
        packageAdviceCache.getUnchecked(className.getPackageName());
    // Gain advice from any annotations directly on the class.
    TestingAdviceInformation classAdvice =
        findClassSource(className.getRawName())
            .map(projectClassNode -> annotationReader.readClassAdvice(
                className.getBinaryClassName(), projectClassNode))
            .orElse(TestingAdviceInformation.NONE);
    // Class advice is applied after package advice, so the class decides for any mocked class both
    // name.
    return packageAdvice.merge(classAdvice);
  }

  /**
   * Find any advice relating to the given method.
   *
   * @param methodID The identifier of the method to find advice for.
   * @return The advice found for the given method.
   */
  private TestingAdviceInformation loadMethodAdvice(MethodIdentifier methodID) {
    TestingAdviceInformation classAdvice =
        classAdviceCache.getUnchecked(methodID.getClassNameAsClassName());
    TestingAdviceInformation methodAdvice =
        findMethodNode(methodID)
            .map(methodNode -> annotationReader.readMethodAdvice(methodID, methodNode))
            .orElse(TestingAdviceInformation.NONE);
    // Method advice is applied last, so it overrides class and package decisions for the same
    // mocked class.
    return classAdvice.merge(methodAdvice);
  }

  /**
   * Loader for parameter advice; it always throws a {@code NullPointerException}.
   *
   * @param methodAndIndex The identifier of the method that has the parameter,
   *                       the index of the parameter and its name.
   * @return Never returns normally.
   */
  private TestingAdviceInformation loadParameterAdvice(Triple<MethodIdentifier, Integer, String> methodAndIndex) {
    throw null;
  }

  private Optional<MethodNode> findMethodNode(MethodIdentifier methodID) {
    // An unknown class yields an empty stream. Only the first method with the same name and
    // descriptor is used.
    Stream<MethodNode> methodNodeStream =
        findClassSource(methodID.getClassName())
            .map(projectClassNode -> projectClassNode.methods)
            .map(Collection::stream)
            .orElseGet(Stream::empty);
    return methodNodeStream
        .filter(methodNode -> methodNode.name.equals(methodID.getMethodName()))
        .filter(methodNode -> methodNode.desc.equals(methodID.getDescriptor()))
        .findFirst();
  }

  /**
   * Find the class source for the given JVM-level (i.e. binary version)
   * class name from the stored {@code classSource}.
   *
   * @param binaryClassName The JVM-level class name, such as
   *                        {@code com.example.TopLevel$SubClass}.
   * @return A {@code ProjectClassNode} for the given class name, if present.
   */
  private Optional<ProjectClassNode> findClassSource(String binaryClassName) {
    return classSource.findClass(binaryClassName);
  }

  /**
   * Remove any cached advice.
   *
   * @return {@code int} value in the range [0..Integer.MAX_VALUE]
   *     indicating how many pieces of package, class and method advice
   *     were cached.
   */
  @Override
  public final int invalidateAllAndCount() {
    // The sizes are summed as longs and capped before the cast, so the count never wraps negative.
    // It is taken before invalidation, since the sizes are zero afterwards. Parameter entries are
    // cleared but not counted.
    int count = (int) Math.min(
                  packageAdviceCache.size()
                      + classAdviceCache.size()
                      + methodAdviceCache.size(),
                  Integer.MAX_VALUE);
    packageAdviceCache.invalidateAll();
    classAdviceCache.invalidateAll();
    methodAdviceCache.invalidateAll();
    parameterAdviceCache.invalidateAll();
    return count;
  }

  /**
   * Creates testing advice based on a parameter of a method.
   *
   * @param methodID      The ID of the method that contains the argument.
   * @param argumentIndex The index of the argument in the parameter list.
   * @param argumentName  The name of the argument if stored.
   * @param method        The method that declares the parameter.
   *
   * @return The testing advice pertaining to the argument.
   */
  private TestingAdviceInformation parameterAdvice(MethodIdentifier methodID,
                                                   Integer argumentIndex,
                                                   String argumentName,
                                                   MethodNode method) {
    return annotationReader.readParameterAdvice(methodID, method, argumentIndex, argumentName);
  }

}
