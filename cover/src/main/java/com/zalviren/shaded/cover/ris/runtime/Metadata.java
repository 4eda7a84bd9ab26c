package com.zalviren.shaded.cover.ris.runtime;

import com.zalviren.shaded.org.objectweb.asm.Type;

/**
 * Runtime methods for collecting metadata. The methods themselves do
 * nothing.
 */
public final class Metadata {
  /**
   * These scope codes run from 0 to 5 with one per scope. Keep them distinct, because they travel
   * as plain ints.
   */
  public static final int SPRING_BEAN_SCOPE_SINGLETON = 0;
  public static final int SPRING_BEAN_SCOPE_PROTOTYPE = 1;
  public static final int SPRING_BEAN_SCOPE_REQUEST = 2;
  public static final int SPRING_BEAN_SCOPE_SESSION = 3;
  public static final int SPRING_BEAN_SCOPE_APPLICATION = 4;
  public static final int SPRING_BEAN_SCOPE_WEBSOCKET = 5;

  static {
    // the internal name (i.e. '/' instead of '.') must match this class
    assert "com/zalviren/shaded/cover/ris/runtime/Metadata".equals(
        Type.getInternalName(Metadata.class)) : String.format(
        "Expected METADATA_INTERNAL_NAME to be of type Metadata but got %s",
        "com/zalviren/shaded/cover/ris/runtime/Metadata");
  }

  /**
   * Collect the current state of a static field.
   *
   * @param owner
   *          the name of the class containing the field.
   * @param name
   *          the name of the field.
   * @param value
   *          the current value.
   */
  public static void staticFinalField(String owner, String name, Object value) {
    // nop
  }

  /**
   * Collects the current working directory.
   *
   * @param cwd
   *          the current working directory as a string.
   */
  public static void currentWorkingDirectory(String cwd) {
    // nop
  }

  /**
   * Collects the interfaces used to build a proxy class.
   *
   * @param proxyClass
   *          the name of the proxy class.
   * @param interfaces
   *          the interfaces that the proxy is composed of.
   */
  public static void proxyInterfaces(String proxyClass, String[] interfaces) {
    // nop
  }

  /**
   * Like the other collectors, this has an empty body, so the call and its arguments are the only
   * effect. Changing a parameter type changes the method descriptor that callers link against.
   */
  public static void systemProperty(final String key, final String value) { }

  public static void systemEnvironmentVariable(final String key, final String value) { }

  public static void springContextRefresh(final String applicationName,
      final Object context,
      final int beanCount) { }

  /**
   * Receives an object and a Class and does nothing with either.
   */
  public static void newObjectNoInit(final Object o, final Class<?> clazz) {
  }

  /**
   * Record the generated bean.
   *
   * @param beanName name by which the bean is registered
   * @param beanClazz the bean type
   * @param bean the bean
   * @param aopTarget the target of an advised proxy bean, or null
   * @param scope one of the SPRING_BEAN_SCOPE_* codes
   * @param source the factory bean the bean comes from, or null
   * @param dependencies the beans it depends on
   * @param context the application context
   */
  public static void springBean(
      final String beanName, Class<?> beanClazz, final Object bean, final Object aopTarget,
      final int scope, final Object source, final Object[] dependencies, Object context) { }

  /**
   * Records a resource that is a property source.
   */
  public static void springPropertySource(Object context, String resourceKind, String resourceName) {
  }

  /**
   * Records the requirements for an on property annotation.
   */
  public static void springOnPropertyCondition(String outcome) {
  }

  /**
   * Records the original property name to be resolved
   */
  public static void springPropertyPlaceholder(String name, String value) {
  }

  /**
   * CLASS_PATH_RESOURCE has ordinal 0, which matches the id it is given.
   */
  public enum ResourceKind {
    CLASS_PATH_RESOURCE(0);

    /**
     * The id is accepted but not stored. Only the constant's name and ordinal are kept.
     */
    ResourceKind(final int id) { }
  }
}
