/*
 * Contract for one bytecode rewrite: a filter choosing the classes it touches, optional loaded
 * classes to retransform, and an ASM visitor factory.
 */
package com.zalviren.cover.classloading;

import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;

import java.util.Collections;
import java.util.List;

public interface InstrumentationStep {
  boolean appliesTo(ClassLoader loader, String className, Class<?> classBeingRedefined);

  default List<Class<?>> getTargetClasses() {
    return Collections.emptyList();
  }

  ClassVisitor createVisitor(ClassVisitor classVisitor, ClassLoader classLoader);
}
