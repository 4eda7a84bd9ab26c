package com.zalviren.cover.ris.shadow;

import com.zalviren.cover.ris.runtime.classinfo.ClassHierarchy;
import com.zalviren.cover.ris.runtime.classinfo.ClassIdentity;
import com.zalviren.cover.ris.runtime.classinfo.ClassInfo;
import com.zalviren.cover.ris.runtime.util.Log;
import com.zalviren.cover.ris.runtime.util.Names;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassWriter;

import javax.annotation.Nullable;

/**
 * ClassWriter which uses runtime ClassInfo to compute the common superclass
 * of two classes.
 */
public final class CommonSuperClassWriter extends ClassWriter {

  /**
   * Classloader of the runtime class being instrumented.
   * This may be null if the class belongs to the bootstrap class loader.
   */
  @Nullable private final ClassLoader classLoader;

  /**
   * Used for looking up ClassInfo instances.
   */
  private final ClassHierarchy hierarchy;

  /**
   * Construct a ClassWriter which knows the classloader the class will
   * eventually load in.
   * @param classLoader classloader of the instrumented class
   * @param hierarchy used to look up class information
   * @param classReader reader of the original class
   * @param flags ClassWriter flags
   */
  public CommonSuperClassWriter(
          @Nullable ClassLoader classLoader,
          ClassHierarchy hierarchy,
          ClassReader classReader,
          int flags) {
    super(classReader, flags);
    this.classLoader = classLoader;
    this.hierarchy = hierarchy;
  }

  /**
   * Work out the most derived common supertype of 2 types, resolving them
   * with the supplied classloader. Falls back to java/lang/Object when the
   * types cannot be resolved.
   */
  @Override
  protected final String getCommonSuperClass(String type1, String type2) {
    // Any failure to resolve or look up either type falls back to java/lang/Object rather than
    // aborting the class write.
    try {
      ClassIdentity id1 = ClassIdentity.resolve(type1, classLoader);
      ClassIdentity id2 = ClassIdentity.resolve(type2, classLoader);
      // If one type is a subtype of the other, the supertype itself is the answer.
      if (hierarchy.isSubtypeOf(id1, id2)) {
        return id2.internalName;
      }
      if (hierarchy.isSubtypeOf(id2, id1)) {
        return id1.internalName;
      }

      ClassInfo info1 = hierarchy.infoOf(id1);
      ClassInfo info2 = hierarchy.infoOf(id2);
      // Any pair that involves an interface yields java/lang/Object rather than a shared
      // interface.
      if (info1.isInterface() || info2.isInterface()) {
        return "java/lang/Object";
      }
      ClassIdentity superId;
      // Walk type2's superclass chain; the first ancestor that type1 is a subtype of is the most
      // derived common one. E.g. ArrayList and LinkedList: AbstractSequentialList fails,
      // AbstractList matches.
      while (info2.superName != null) {
        superId = ClassIdentity.resolve(info2.superName, classLoader);
        if (hierarchy.isSubtypeOf(id1, superId)) {
          return superId.internalName;
        }
        info2 = hierarchy.infoOf(superId);
      }
      return "java/lang/Object";
    } catch (Exception ex) {
      Log.warn("guessing jlo as common superclass for '%s' and '%s': %s",
              Names.toJavaName(type1), Names.toJavaName(type2), ex);
      return "java/lang/Object";
    }
  }

  /**
   * Not used, since getCommonSuperClass() is overridden.
   * @throws AssertionError always
   */
  @Override
  protected final ClassLoader getClassLoader() {

    // The base getCommonSuperClass would use this loader, but it is overridden above, so nothing
    // here should reach this method.
    throw new AssertionError("This should be unreachable!");
  }
}
