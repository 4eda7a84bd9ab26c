package com.zalviren.cover.classloading.bytecode;

import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassWriter;

/**
 * Writes an instrumented class with its frames and maximums recomputed. The common superclasses
 * that frames need are looked up through the class loader of the class being written, so classes
 * that only it can see are found.
 */
public class ClassLoaderAwareClassWriter extends ClassWriter {
  private final ClassLoader classLoader;

  public ClassLoaderAwareClassWriter(ClassLoader classLoader) {
    super(ClassWriter.COMPUTE_FRAMES);
    this.classLoader = classLoader;
  }

  /** Copies the constant pool of {@code reader}, the class being instrumented. */
  public ClassLoaderAwareClassWriter(ClassLoader classLoader, ClassReader reader) {
    super(reader, ClassWriter.COMPUTE_FRAMES);
    this.classLoader = classLoader;
  }

  /** A null loader, for classes of the boot class path, makes ASM look in the boot loader. */
  @Override
  protected ClassLoader getClassLoader() {
    return classLoader;
  }
}
