package com.zalviren.cover.classloading.transform;

import com.zalviren.cover.agent.readwrite.CodeUnderTestClassLoaderMarker;
import com.zalviren.cover.classloading.InstrumentationStep;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;

/**
 * An instrumentation step for the code under test: it applies to the classes that a code under
 * test class loader defines, and to no other class.
 */
public abstract class ClassTransformer implements InstrumentationStep {

  @Override
  public boolean appliesTo(ClassLoader loader, String className, Class<?> classBeingRedefined) {
    return loader instanceof CodeUnderTestClassLoaderMarker;
  }

  /** Steps override either this method or {@link #createClassVisitor}. */
  @Override
  public ClassVisitor createVisitor(ClassVisitor classVisitor, ClassLoader loader) {
    return createClassVisitor(classVisitor, loader);
  }

  /** Returns a visitor feeding into {@code classVisitor}; by default the class passes unchanged. */
  public ClassVisitor createClassVisitor(ClassVisitor classVisitor, ClassLoader loader) {
    return classVisitor;
  }
}
