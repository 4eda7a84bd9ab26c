package com.zalviren.analysis.advice.visibility;

import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;

/**
 * The access flags a class has in its source. For a nested class these are the flags of its
 * InnerClasses entry (which keep {@code private} and {@code protected}), not those of the class
 * file, where a private member class is package-private.
 */
public final class EffectiveAccess {

  public final int access;

  private EffectiveAccess(int access) {
    this.access = access;
  }

  public static EffectiveAccess of(ClassNode classNode) {
    return new EffectiveAccess(classNode.innerClasses.stream()
        .filter(inner -> inner.name.equals(classNode.name))
        .mapToInt(inner -> inner.access)
        .findFirst()
        .orElse(classNode.access));
  }
}
