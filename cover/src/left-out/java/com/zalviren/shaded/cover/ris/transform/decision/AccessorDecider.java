/*
 * Decider that answers NO, with reason "extended getter", for methods that look like accessors
 * judged by name and return type, and MAYBE for all other methods. classify always returns
 * UNKNOWN. isExtendedGetter is public and static so it can be called without an instance.
 */
package com.zalviren.shaded.cover.ris.transform.decision;

import com.zalviren.shaded.cover.ris.runtime.util.IdentitySet;
import com.zalviren.shaded.cover.ris.runtime.util.ReflectionUtil;
import com.zalviren.shaded.org.objectweb.asm.Type;

public final class AccessorDecider implements Decider {
  /**
   * Leading words that mark a method as a getter; checked against ReflectionUtil.leadingWord of
   * the method name.
   */
  private final static IdentitySet<String> GETTER_PREFIXES = new IdentitySet<>();
  static {
    GETTER_PREFIXES.add("get");
    GETTER_PREFIXES.add("is");
    GETTER_PREFIXES.add("has");
    GETTER_PREFIXES.add("to");
    GETTER_PREFIXES.add("size");
    GETTER_PREFIXES.add("find");
    GETTER_PREFIXES.add("read");
    GETTER_PREFIXES.add("contains");
    GETTER_PREFIXES.add("peek");
  }

  @Override
  public final MethodDecision decide(
      final String internalClassName,
      final String methodName,
      final String methodDescriptor) {
    if (AccessorDecider.isExtendedGetter(methodName, methodDescriptor)) {
      return new MethodDecision(MethodDecision.Verdict.NO, "extended getter");
    } else {
      final String noReason = null;
      return new MethodDecision(MethodDecision.Verdict.MAYBE, noReason);
    }
  }

  @Override
  public final ClassDecision classify(final String className) {
    return ClassDecision.unknown();
  }

  public static boolean isExtendedGetter(
      final String methodName,
      final String methodDescriptor) {
    // Constructors and static initializers are never treated as getters.
    if (methodName.equals("<init>") || methodName.equals("<clinit>")) {
      return false;
    }

    final Type methodDescriptorType = Type.getType(methodDescriptor);
    // This return-type check comes first, so even equals or hashCode is not a getter when it
    // fails.
    if (!ReflectionUtil.isAccessibleType(methodDescriptorType.getReturnType())) {
      return false;
    }
    // These four names count as getters regardless of the prefix set.
    if (
      // Implicit getter prefixed methods:
      methodName.equals("equals")
        || methodName.equals("finalize")
        || methodName.equals("hashCode")
        || methodName.equals("loadClass")
    ) {
      return true;
    }

    final String firstWord = ReflectionUtil.leadingWord(methodName);

    // compareTo is matched as a raw prefix, so compareToIgnoreCase qualifies as well.
    if (
      methodName.startsWith("compareTo")
        || AccessorDecider.GETTER_PREFIXES.contains(firstWord)
    ) {

      // Only read with parameters is excluded: read() counts as a getter, read(byte[]) does not.
      if (firstWord.equals("read")
          && methodDescriptorType.getArgumentTypes().length != 0) {
        return false;
      }
      return true;
    }
    return false;
  }
}
