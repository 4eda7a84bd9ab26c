/*
 * Frame-computing ASM class writer that answers common-superclass queries through a ClassHierarchy
 * rather than by loading classes. getCommonSuperClass resolves both internal names against the
 * given loader. It returns whichever class is a supertype of the other. If neither is, and either
 * one is an interface, it falls back to java/lang/Object. Otherwise it walks the second class's
 * superclass chain until it reaches a superclass that the first class is a subtype of.
 */
package com.zalviren.shaded.cover.ris.transform.asm;

import com.zalviren.shaded.cover.ris.runtime.hierarchy.ClassHierarchy;
import com.zalviren.shaded.cover.ris.runtime.hierarchy.ClassIdentity;
import com.zalviren.shaded.cover.ris.runtime.hierarchy.ClassInfo;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassWriter;

public final class CommonSuperWriter extends ClassWriter {
  private final ClassLoader loader;
  private final ClassHierarchy decider;

  public CommonSuperWriter(final ClassLoader loader,
      final ClassHierarchy decider) {
    this(loader, decider, null);
  }

  public CommonSuperWriter(
      final ClassLoader loader,
      final ClassHierarchy decider,
      final ClassReader reader) {
    // COMPUTE_FRAMES makes ASM call getCommonSuperClass while building stack map frames; the
    // reader is null when built through the two-argument constructor.
    super(reader, ClassWriter.COMPUTE_FRAMES);

    this.loader = loader;
    this.decider = decider;
  }

  @Override
  protected final String getCommonSuperClass(
      final String class1,
      final String class2) {
    final ClassIdentity id1 = ClassIdentity.fromNameAndLoader(class1, loader);
    final ClassIdentity id2 = ClassIdentity.fromNameAndLoader(class2, loader);

    if (this.decider.isSubtype(id1, id2)) {
      return id2.internalName;
    } else if (this.decider.isSubtype(id2, id1)) {
      return id1.internalName;
    }

    final ClassInfo info1 = this.decider.infoOf(id1);
    final ClassInfo info2 = this.decider.infoOf(id2);

    if (info1.isInterface() || info2.isInterface()) {
      return "java/lang/Object";
    }

    // Example: for class1 B extends A and class2 C extends A, the walk looks at C's superclass A,
    // finds B is a subtype of A, and returns A; a chain that ends without a match yields
    // java/lang/Object.
    ClassInfo current = info2;
    while (current.superName != null) {
      final ClassIdentity superId = ClassIdentity.fromNameAndLoader(current.superName,
          loader);
      if (this.decider.isSubtype(id1, superId)) {
        return superId.internalName;
      }
      current = this.decider.infoOf(superId);
    }
    return "java/lang/Object";
  }

  @Override
  protected final ClassLoader getClassLoader() {
    // getCommonSuperClass above never calls this, since all hierarchy queries go through the
    // decider; any call throws AssertionError.
    throw new AssertionError("This should be unreachable!");
  }
}
