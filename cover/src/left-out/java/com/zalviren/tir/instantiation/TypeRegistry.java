package com.zalviren.tir.instantiation;

import com.zalviren.usercode.UserCodeInformation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/** The class loader and user code information that each package's instantiator works with. */
final class TypeRegistry {

  private static final Map<String, Object[]> PACKAGES = new ConcurrentHashMap<>();

  private TypeRegistry() {
  }

  static void register(final String packageName, final ClassLoader classLoader,
      @Nullable final UserCodeInformation userCodeInfo) {
    PACKAGES.put(packageName, new Object[] {classLoader, userCodeInfo});
  }
}
