/*
 * Applies ClassLoadingLockAdapter to each class's static initializer and passes every other method
 * through unchanged. For an initializer, events flow through LocalVariablesSorter, then the
 * adapter, then TryCatchBlockSorter, and then the class's own visitor.
 */
package com.zalviren.cover.g.classloading;

import com.zalviren.cover.classloading.transform.ClassTransformer;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.commons.LocalVariablesSorter;
import com.zalviren.shaded.org.objectweb.asm.commons.TryCatchBlockSorter;

public final class ClassLoadingLockTransformer extends ClassTransformer {
  public static final ClassLoadingLockTransformer INSTANCE = new ClassLoadingLockTransformer();

  @Override
  public final ClassVisitor createVisitor(ClassVisitor classVisitor, ClassLoader loader) {
    return new ClassVisitor(Opcodes.ASM9, classVisitor) {
      @Override
      public final MethodVisitor visitMethod(
          int access, String name, String descriptor, String signature, String[] exceptions) {
        MethodVisitor baseVisitor =
            super.visitMethod(access, name, descriptor, signature, exceptions);
        if (!name.equals("<clinit>")) {
          return baseVisitor;
        }
        // wrap the static initializer so that it runs while holding the lock
        final TryCatchBlockSorter tryCatchBlockSorter =
            new TryCatchBlockSorter(
                baseVisitor, access, name, descriptor, signature, exceptions);
        final ClassLoadingLockAdapter lockAdapter = new ClassLoadingLockAdapter(tryCatchBlockSorter);
        final LocalVariablesSorter localsSorter =
            new LocalVariablesSorter(access, descriptor, lockAdapter);
        // This must happen before the returned visitor receives visitCode, because the adapter
        // stores the acquired section into this local there.
        lockAdapter.allocateLockLocal(localsSorter);

        // Returning the sorter makes it the first to see the method's events, so it renumbers the
        // body's locals around the new one.
        return localsSorter;
      }
    };
  }
}
