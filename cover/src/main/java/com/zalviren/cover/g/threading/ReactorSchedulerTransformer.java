/*
 * Supplies a ReactorSchedulerClassVisitor for each class, wrapping the given delegate; the loader
 * argument is not used.
 */
package com.zalviren.cover.g.threading;

import com.zalviren.cover.classloading.transform.ClassTransformer;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;

public final class ReactorSchedulerTransformer extends ClassTransformer {
  public static final ReactorSchedulerTransformer INSTANCE = new ReactorSchedulerTransformer();

  @Override
  public final ClassVisitor createVisitor(ClassVisitor delegate, ClassLoader loader) {
    return new ReactorSchedulerClassVisitor(delegate);
  }
}
