package com.zalviren.shaded.cover.ris.runtime.modules;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Utility class that uses reflection to export the internal package
 * <code>jdk.internal.module</code> of the JDK.
 *
 * For JDKs in which <code>java.lang.Module</code> does not exist,
 * nothing is done.
 */
public final class ModuleExporter {

  /**
   * Evaluated once at class initialization. The Module type is only touched reflectively, so this
   * class still loads on JDKs without it.
   */
  private static final boolean moduleApiPresent = loadClassOrNull("java.lang.Module") != null;

  /**
   * Set only after redefineModule succeeds. A failure throws and leaves it false.
   */
  private static boolean exported;

  private ModuleExporter() { }

  /**
   * Check whether <code>java.lang.Module</code> exists in this JDK
   */
  public static boolean isModuleApiPresent() {
    return moduleApiPresent;
  }

  /**
   * Check whether <code>exportInternalPackages(instrumentation)</code>
   * was successfully called
   */
  public static boolean isExported() {
    return exported;
  }

  /**
   * Export package <code>jdk.internal.module</code> of module <code>java.base</code>
   * to the module of this class, as required for uses of <code>Modules</code>.
   *
   * @return <code>true</code> if method <code>Instrumentation.redefineModule()</code>
   *         was successfully used, <code>false</code> if <code>java.lang.Module</code>
   *         does not exist
   *
   * @throws IllegalArgumentException due to various reflection problems.
   */
  public static boolean exportInternalPackages(Instrumentation instrumentation) {
    if (! moduleApiPresent) {
      return false;
    }
    // Same effect as --add-exports java.base/jdk.internal.module=<own module>
    try {
      Class<?> classClass = Class.class;
      Method getModuleMethod = classClass.getMethod("getModule");
      // Object.class lives in java.base, so its module is the one to redefine.
      Object javaBaseModule = getModuleMethod.invoke(Object.class);
      assert javaBaseModule.toString().startsWith("module java.base") : String.format("Expected javaBaseModule to start with \"module java.base\" but got %s", javaBaseModule);
      Object ownModule = getModuleMethod.invoke(ModuleExporter.class);
      Class<?> instrumentationClass = Instrumentation.class;
      Class<?> moduleClass = Class.forName("java.lang.Module");
      // Looked up reflectively because java.lang.Module cannot be named directly in this code.
      Method redefineModuleMethod = instrumentationClass.getMethod("redefineModule",
          moduleClass,
          Set.class, Map.class, Map.class, Set.class, Map.class);
      Map<String, Set<Object>> exports = new LinkedHashMap<>();
      Set<Object> targets = new LinkedHashSet<>();
      targets.add(ownModule);
      exports.put("jdk.internal.module", targets);
      Set<Object> emptySet = new LinkedHashSet<>();
      Map<String, Set<Object>> emptyMap = new LinkedHashMap<>();
      // The argument order is extraReads, extraExports, extraOpens, extraUses, extraProvides.
      // Empty collections leave everything except the single export unchanged.
      redefineModuleMethod.invoke(instrumentation, javaBaseModule, emptySet, exports, emptyMap, emptySet, emptyMap);
      return exported = true; /* success! */
    }
    catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException reflectionNightmare) {
      throw new IllegalArgumentException(
          "Unable to export package 'jdk.internal.module' from module 'java.base'",
          reflectionNightmare);
    }
  }

  /**
   * Tries to load class with the given fully qualified name, but returns <code>null</code>
   * if the class cannot be found, without throwing an exception.
   *
   * @param  className  fully qualified name
   * @return the class if it exists, else <code>null</code>
   */
  public static Class<?> loadClassOrNull(final String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException exe) {
      return null;
    }
  }

  /**
   * Returns the method with the given name and parameters declared in the given class,
   * else returns <code>null</code> to indicate there is no such method, or that the
   * given class is <code>null</code>.
   *
   * @param definingClass the given class
   * @param methodName the given method name
   * @param parameterTypes the parameters of the method
   * @return the method found, else <code>null</code>
   */
  public static Method findDeclaredMethod(
      final Class<?> definingClass,
      final String methodName,
      final Class<?> ... parameterTypes)
  {
    try {
      // A null definingClass, as happens on JDKs lacking the looked-up class, throws
      // NullPointerException here; it is caught and turned into a null result.
      return definingClass.getDeclaredMethod(methodName, parameterTypes);
    }
    catch (NoSuchMethodException | NullPointerException ignored) { }
    return null;
  }

}
