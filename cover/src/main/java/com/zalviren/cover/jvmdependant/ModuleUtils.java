package com.zalviren.cover.jvmdependant;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Module access that depends on the Java version.
 */
public final class ModuleUtils {
  private ModuleUtils() {}

  /**
   * Opens the package of {@code target} to the module of {@code user}, so that code there can
   * reach its non-public members by reflection.
   *
   * @param instrumentation the agent's instrumentation, which may redefine modules
   * @param user a class of the module that gets access
   * @param target a class of the package that is opened
   */
  public static void openModuleOf(Instrumentation instrumentation, Class<?> user, Class<?> target) {
    final Map<String, Set<Module>> opens =
        Collections.singletonMap(target.getPackageName(), Collections.singleton(user.getModule()));
    instrumentation.redefineModule(
        target.getModule(),
        Collections.emptySet(),
        Collections.emptyMap(),
        opens,
        Collections.emptySet(),
        Collections.emptyMap());
  }
}
