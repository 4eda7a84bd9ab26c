/*
 * Decides which classes a generated test mocks statically and which it mocks on construction. The
 * create method returns MockingSpec.NONE unless a Mockito proxy is present, the detector passes
 * isAtLeast34, and the inline mock maker is in use. The constructor then filters the forced and
 * configured class names once into two lists. The per-call queries copy or filter those lists to
 * leave out the call's own target. Separately, getMockedClassNames maps a stack frame to the class
 * whose static mocking would cover it.
 */
package com.zalviren.cover.mocking;

import com.zalviren.annotations.mocking.MockDecision;
import com.zalviren.annotations.mocking.MockingConfiguration;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.mockito.MockitoVersionDetector;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.tir.mocking.MockingSpec;
import com.zalviren.tir.terms.CallSite;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.terms.project.ProjectContext;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;

/** Decides which classes need static mocks */
public class StaticMockingDecider implements MockingSpec {
  private static final Logger logger = LoggerFactory.getLogger(StaticMockingDecider.class);

  /**
   * Construction of these classes is never mocked; they are dropped before any attempt to load
   * them.
   */
  private static final Set<String> forbiddenClasses =
      Stream.of(Object.class, LinkedHashMap.class, ArrayList.class, StringBuilder.class, File.class)
          .map(Class::getName)
          .collect(StreamCollectors.toSet());

  private final ProjectContext context;
  /**
   * Forced classes come first, then configured ones, each name at most once.
   */
  private final List<String> staticMockClasses;
  /**
   * Holds only names that loaded, are concrete, and are not in forbiddenClasses.
   */
  private final List<String> constructionMockClasses;

  public static MockingSpec create(
      ProjectContext context,
      List<String> forceMockedStaticClasses,
      List<String> forceMockedConstructionClasses,
      MockingConfiguration config) {

    MockitoVersionDetector mockitoVersionDetector =
        new MockitoVersionDetector(context.getClassLoader());
    // Checking here means the constructor is only reached with a supported setup.
    if (!isStaticMockingSupported(context, mockitoVersionDetector)) {
      return MockingSpec.NONE;
    }

    return new StaticMockingDecider(
        mockitoVersionDetector,
        context,
        forceMockedStaticClasses,
        forceMockedConstructionClasses,
        config);
  }

  @VisibleForTesting
  private StaticMockingDecider(
      MockitoVersionDetector mockitoVersionDetector,
      ProjectContext context,
      List<String> forceMockedStaticClasses,
      List<String> forceMockedConstructionClasses,
      MockingConfiguration config) {
    // Runs only with assertions enabled; create has already made the same check.
    assert isStaticMockingSupported(context, mockitoVersionDetector)
        : "Static mocking must be supported to build the default static mocking decider";
    this.context = context;
    this.staticMockClasses =
        computeStaticMockClasses(forceMockedStaticClasses, config, context.getClassLoader());
    this.constructionMockClasses =
        findConstructionMockClasses(
            forceMockedConstructionClasses, config, context.getClassLoader());
  }

  /**
   * Given a method call, compute a list of classes to be mocked
   *
   * @param call method call
   * @return list of classes to be mocked
   */
  public final List<String> getStaticMockClasses(CallSite call) {
    // Works on a copy so the shared list never changes. With [A, B] and an instance call on an A,
    // the result is [B]; a static call keeps both.
    List<String> classes = new ArrayList<>(staticMockClasses);
    if (call.isInstanceCall()) {
      classes.remove(call.getTarget().getClassName());
    }
    return classes;
  }

  /**
   * Leaves out the class being constructed as the target; the other entries keep their order.
   */
  public final List<String> getConstructionMockClasses(ClassTypeTerm target) {
    return constructionMockClasses.stream()
        .filter(ctorClassName -> !ctorClassName.equals(target.getType().getName()))
        .collect(Collectors.toList());
  }

  private static List<String> computeStaticMockClasses(
      List<String> forceMockedStaticClasses, MockingConfiguration config, ClassLoader loader) {
    // Shared by both loops, so a class that is both forced and configured is checked once and
    // keeps its first position.
    Set<String> seen = new LinkedHashSet<>(); // preserve the order
    List<String> found = new ArrayList<>();
    for (String className : forceMockedStaticClasses) {
      // isNotConsidered runs first and marks the name even when the mockability check then fails,
      // so a repeated name is never checked again.
      if (isNotConsidered(className, seen)
          && isMockableClassOrError(loader, className, "supplied by --mock-static option")) {
        found.add(className);
      }
    }
    // A configured class counts only when its decision's shouldMock(true) holds.
    for (Map.Entry<ClassName, MockDecision> entry :
        config.staticMockingDecisions.entrySet()) {
      String className = entry.getKey().getBinaryClassName();
      if (isNotConsidered(className, seen)
          && entry.getValue().shouldMock(true)
          && isMockableClassOrError(loader, className, "configured by @InTestsMockStatic")) {
        found.add(className);
      }
    }
    return new ArrayList<>(found);
  }

  /**
   * @param origin describes where the class name was configured
   */
  private static boolean isMockableClassOrError(
      ClassLoader loader, String className, String origin) {
    try {
      return isMockableClass(loader, className);
    } catch (ClassNotFoundException e) {
      // A class that cannot be found is skipped instead of aborting the whole computation.
      return false;
    }
  }

  private static List<String> findConstructionMockClasses(
      List<String> forceMockedClasses, MockingConfiguration config, ClassLoader loader) {
    // Collecting into a set removes duplicates between forced and configured names. The result
    // follows that set's iteration order, not the input order.
    Set<String> considered =
        Stream.concat(
                forceMockedClasses.stream(),
                config.constructionMockingDecisions.entrySet().stream()
                    .filter(entry -> entry.getValue().shouldMock(true))
                    .map(Map.Entry::getKey)
                    .map(ClassName::getBinaryClassName))
            .collect(StreamCollectors.toSet());

    List<String> result = new ArrayList<>();
    // Each name must pass three checks in turn: it is not forbidden, it loads, and it is neither
    // abstract nor an interface. The first failure is logged and skips the name.
    for (String className : considered) {
      if (forbiddenClasses.contains(className)) {
        logger.debug(
            "Construction of {} will not be mocked because it is forbidden by Mockito", className);
        continue;
      }

      final Class<?> cls;
      try {
        cls = loader.loadClass(className);
      } catch (ClassNotFoundException e) {
        logger.debug(
            "Construction of {} will not be mocked because it cannot be loaded", className);
        continue;
      }

      if (ReflectionUtils.isAbstractClassOrInterface(cls)) {
        logger.debug(
            "Construction of {} will not be mocked because it is abstract or on interface",
            className);
        continue;
      }

      result.add(className);
    }

    return result;
  }

  /**
   * Records the name as a side effect, so two calls with the same name return true and then false.
   */
  private static boolean isNotConsidered(String binaryClassName, Set<String> seen) {
    if (seen.contains(binaryClassName)) {
      return false;
    }

    seen.add(binaryClassName);
    return true;
  }

  private static boolean isMockableClass(ClassLoader loader, String className)
      throws ClassNotFoundException {
    // A class qualifies only if it loads, is not System, and has a static, non-native method
    // according to ClassUtils.hasDeclaredMethod. A class with only instance methods or only native
    // statics is left out.
    Class<?> cls = ReflectionUtils.getClassForName(className, loader);
    return isMockableType(cls) && ClassUtils.hasDeclaredMethod(cls, StaticMockingDecider::isStaticNonNative);
  }

  private static boolean isStaticNonNative(Method method) {
    return Modifier.isStatic(method.getModifiers()) && !Modifier.isNative(method.getModifiers());
  }

  @VisibleForTesting
  private static boolean isStaticMockingSupported(
      ProjectContext context, MockitoVersionDetector mockitoVersionDetector) {
    // The checks run in this order, and the first one that fails is logged and ends the test with
    // false.
    if (!context.getMockitoProxy().isPresent()) {
      logger.debug("MockitoProxy not present");
      return false;
    }

    if (!mockitoVersionDetector.isAtLeast34()) {
      logger.debug(
          "Mockito version does not support static mocking. Found: {}",
          mockitoVersionDetector.getVersion());
      return false;
    }

    if (!mockitoVersionDetector.usesInlineMocking()) {
      logger.debug("Mockito inline mock maker not loaded");
      return false;
    }

    return true;
  }

  /**
   * System is the only class rejected here; every other class passes.
   */
  private static boolean isMockableType(Class<?> clazz) {
    if (clazz.equals(System.class)) {
      return false;
    }
    return true;
  }

  public List<String> getMockedClassNames(StackTraceElement stackTraceElement) {
    // A frame whose method is static and non-native in a loadable candidate class maps to its own
    // class.
    if (isStaticMethodCall(stackTraceElement)) {
      return Collections.singletonList(stackTraceElement.getClassName());
    }

    // Special cases:
    String className = stackTraceElement.getClassName();
    // Apart from static calls, only frames in java.lang.Runtime map to a class; all others give an
    // empty list.
    switch (className) {
      case "java.lang.Runtime":
        return Collections.singletonList("java.lang.Runtime");
      default:
        return Collections.emptyList();
    }
  }

  private boolean isStaticMethodCall(StackTraceElement element) {
    // Frames from non-candidate or ignored classes are rejected before any class loading.
    if (ClassNames.isCandidate(ClassNames.toBinaryName(element.getClassName()))
        && !ClassNames.isIgnored(element.getClassName())) {
      try {
        ClassLoader loader = context.getClassLoader();
        Class<?> cls = ReflectionUtils.getClassForName(element.getClassName(), loader);
        // The match is by method name only, so any static, non-native method with that name
        // counts, whatever its parameters.
        return isMockableType(cls)
            && ClassUtils.hasDeclaredMethod(
                cls,
                m -> m.getName().equals(element.getMethodName()) && isStaticNonNative(m));
      } catch (ClassNotFoundException e) {
        return false;
      }
    } else {
      return false;
    }
  }
}
