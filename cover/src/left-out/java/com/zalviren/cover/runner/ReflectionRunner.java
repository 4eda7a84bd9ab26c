/*
 * Runs a single test method by plain reflection, with no test framework involved. It finds the
 * method by name, creates the test class through its no-argument constructor, and invokes the
 * method with no arguments. All of this happens inside a coverage scope from newScope, so coverage
 * is reported when the scope closes, even on the early returns. A missing method or constructor,
 * or a failed construction, is returned as a one-element list. An exception from the invocation is
 * instead thrown as a BaseException.
 */
package com.zalviren.cover.runner;

import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.util.Releasable;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.internalexception.TestRunnerMessage;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * TestRunner that invokes a test method through reflection.
 */
public class ReflectionRunner extends TestRunner {
  private static final Logger logger = LoggerFactory.getLogger(ReflectionRunner.class);

  public ReflectionRunner(ClassLoader classLoader) {
    super(classLoader);
  }

  @Override
  public final List<Throwable> runTests(final Class<?> testClass,
                                        final String methodName,
                                        @Nullable Consumer<CoverageCollector> onCoverage) {
    Method method = null;
    // When a name is overloaded, the last match wins; only a warning is logged.
    for (Method candidate : ReflectionUtils.allMethods(testClass)) {
      if (candidate.getName().equals(methodName)) {
        if (method != null) {
          logger.warn("Name " + methodName + " matches more than one method.");
        }
        method = candidate;
      }
    }
    if (method == null) {
      logger.trace("Method [" + methodName + "] could not be found.");
      // A missing method is reported as a returned failure, not thrown.
      return Collections.<Throwable>singletonList(new NoSuchMethodException(methodName));
    }
    // The coverage scope spans construction and the call, and reports when it closes.
    try (Releasable scope = newScope(onCoverage)) {
      for (Field f : ReflectionUtils.allFields(testClass)) {
        f.setAccessible(true);
      }
      // Needs a no-argument constructor. If there is none, NoSuchMethodException is caught below
      // and returned.
      final Constructor<?> constructor = testClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      Object instance;
      try {
        instance = constructor.newInstance();
      } catch (IllegalAccessException
          | InvocationTargetException
          | NoClassDefFoundError e) {
        logger.trace("Test class couldn't be constructed.", e);
        // Returning here still closes the scope, so coverage of the partial construction is still
        // reported.
        return Collections.<Throwable>singletonList(e);
      }

      method.setAccessible(true);
      try {
        // Called with no arguments. A method that takes parameters fails with
        // IllegalArgumentException, which is wrapped like any other exception.
        method.invoke(instance);
      } catch (InvocationTargetException e) {
        throw new BaseException(new TestRunnerMessage(e));
      } catch (Exception e) {
        throw new BaseException(new TestRunnerMessage(e));
      }
    } catch (InstantiationException | NoSuchMethodException e) {
      logger.trace("Reflectively calling method-under-test failed.", e);
      return Collections.<Throwable>singletonList(e);
    }
    logger.trace("Test runner finished successfully");
    // A mutable empty list means success.
    return new ArrayList<>();
  }

  @Override
  public boolean isDisabled2(Class<?> testClass) {
    // The reflection runner never skips a class.
    return false;
  }
}
