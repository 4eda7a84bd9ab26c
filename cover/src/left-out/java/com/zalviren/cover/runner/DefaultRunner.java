package com.zalviren.cover.runner;

import com.zalviren.cover.logging.LoggerFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Generic runner that runs a single test method by reflection, without a test framework.
 */
public class DefaultRunner extends TestRunner {

  private static final Logger log = LoggerFactory.getLogger(DefaultRunner.class);

  /**
   * Constructor for the DefaultRunner.
   *
   * @param classLoader the ClassLoader to use when running the test class
   */
  public DefaultRunner(ClassLoader classLoader) {
    super(classLoader);
  }

  @Override
  public final List<Throwable> runTest(Class<?> testClass, String methodName) {
    // When several declared methods share the name, the last one found wins and only a warning is
    // logged. Inherited methods are not searched.
    Method method = null;
    for (Method declaredMethod : testClass.getDeclaredMethods()) {
      if (declaredMethod.getName().equals(methodName)) {
        if (method != null) {
          log.warn("Name " + methodName + " matches more than one method.");
        }
        method = declaredMethod;
      }
    }
    // A missing method is returned as a failure rather than thrown, so the caller always gets a
    // list.
    if (method == null) {
      new StringBuilder("Method [")
          .append(methodName)
          .append("] could not be found.");
      return Collections.singletonList(new NoSuchMethodException(methodName));
    }
    try {
      for (Field field : testClass.getDeclaredFields()) {
        field.setAccessible(true);
      }
      // Needs a no-argument constructor. Without one, the NoSuchMethodException is caught below
      // and returned as the only failure.
      Constructor<?> constructor = testClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      Object object;
      try {
        object = constructor.newInstance();
      } catch (IllegalAccessException
          | InvocationTargetException | NoClassDefFoundError e) {
        return Collections.singletonList(e);
      }
      method.setAccessible(true);
      try {
        // Nothing is passed in, so a test method with parameters fails here and its exception is
        // returned.
        method.invoke(object);
      } catch (InvocationTargetException ex) {
        log.warn("Test runner failed: " + ex.getTargetException().toString());
        return Collections.singletonList(ex);
      } catch (Exception ex) {
        log.warn("Test runner failed", ex);
        return Collections.singletonList(ex);
      }
    } catch (InstantiationException | NoSuchMethodException ex) {
      return Collections.singletonList(ex);
    }
    // An empty, mutable list means the test passed.
    return new ArrayList<>();
  }

  @Override
  public final String getName() {
    return "Default";
  }
}
