package com.zalviren.cover.spring;

import com.zalviren.cover.commons.config.SpringTypeConfiguration;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.logging.LoggerFactory;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Registry of beans in a Spring configuration class.
 *
 * <p>Only used to determine if a class needs to be managed by Spring.
 */
public class SpringBeanMethods {
  private static final Logger LOGGER = LoggerFactory.getLogger(SpringBeanMethods.class);

  /**
   * Keyed by method name, so for overloaded bean methods only the return type put last is kept.
   */
  Map<String, Class<?>> beanMethodReturnTypes = new LinkedHashMap<>();

  /**
   * Scans the given {@code Spring} configuration class for methods annotated with the bean
   * annotation and records their return types by method name.
   *
   * @param classIdentifier the class that is to be scanned
   * @param classpathConfig provides the bean annotation
   */
  public static SpringBeanMethods scan(Class<?> classIdentifier, SpringTypeConfiguration classpathConfig) {
    SpringBeanMethods beanMethods = new SpringBeanMethods();
    // A NoClassDefFoundError ends the scan early; methods recorded before it stay in the result.
    try {
      for (Method method :
              ClassUtils.allMethods(classIdentifier)) {
        // Only annotations declared directly on the method are compared, and they must equal the
        // configured bean annotation exactly.
        if (Arrays.stream(method.getDeclaredAnnotations())
            .anyMatch(
                annotation ->
                    ClassName.of(
                    annotation.annotationType())
                    .equals(classpathConfig.beanAnnotation()))) {
          beanMethods.beanMethodReturnTypes.put(method.getName(), method.getReturnType());
        }
      }
    } catch (NoClassDefFoundError ignored) {
      // Methods that refer to classes missing from the class path can't be inspected
      LOGGER.debug(
          "Methods of the configuration class {} could not be loaded: {}",
          classIdentifier,
          ignored.getMessage());
    }
    return beanMethods;
  }
}
