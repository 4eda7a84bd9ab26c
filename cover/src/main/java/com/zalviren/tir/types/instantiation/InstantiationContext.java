package com.zalviren.tir.types.instantiation;

import com.zalviren.cover.commons.reflect.ClassName;

/** Where the classes named by member signatures are loaded from. */
public interface InstantiationContext {

  ClassLoader getClassLoader();

  Class<?> loadClass(ClassName className);
}
