package com.zalviren.analysis.advice.methods;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.TypeNames;
import com.zalviren.shaded.org.objectweb.asm.Handle;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

/** Collects the calls that the methods of a class make to methods of the same class. */
public final class InternalCalls {

  private InternalCalls() {}

  /**
   * The methods of the class that its own code calls, directly or as method references, and
   * whether it also looks methods up by reflection, so that any method may be called without a
   * visible call.
   */
  public static Pair<Set<MethodIdentifier>, Boolean> collect(ClassNode classNode) {
    String className = TypeNames.slashesToDots(classNode.name);
    Set<MethodIdentifier> called = new LinkedHashSet<>();
    boolean reflective = false;
    for (MethodNode method : classNode.methods) {
      for (AbstractInsnNode insn : method.instructions) {
        if (insn instanceof MethodInsnNode) {
          MethodInsnNode call = (MethodInsnNode) insn;
          if (call.owner.equals(classNode.name)) {
            called.add(MethodIdentifier.of(className, call.name, call.desc));
          }
          reflective |= call.owner.equals("java/lang/Class") && call.name.contains("Method")
              || call.owner.equals("java/lang/invoke/MethodHandles$Lookup");
        } else if (insn instanceof InvokeDynamicInsnNode) {
          Stream.of(((InvokeDynamicInsnNode) insn).bsmArgs)
              .filter(Handle.class::isInstance)
              .map(Handle.class::cast)
              .filter(handle -> handle.getOwner().equals(classNode.name))
              .forEach(handle ->
                  called.add(MethodIdentifier.of(className, handle.getName(), handle.getDesc())));
        }
      }
    }
    return Pair.of(called, reflective);
  }
}
