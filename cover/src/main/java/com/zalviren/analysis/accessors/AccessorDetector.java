package com.zalviren.analysis.accessors;

import com.zalviren.indexer.util.AsmUtils;
import com.zalviren.indexer.util.NameHeuristics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Decides, from the method name and its bytecode, whether a method of owner looks like a plain
 * property getter. owner is compared in internal slash form.
 */
public final class AccessorDetector {
  private String owner;

  public AccessorDetector(final String owner) {
    this.owner = owner;
  }

  public final boolean isSimpleGetter(MethodNode method) {
    // Object.toString is never treated as a getter
    if (this.owner.equals("java/lang/Object") && method.name.equals("toString")) {
      return false;
    }

    // Method must be an instance method that is neither private, bridge nor synthetic
    if (!AsmUtils.isInstanceMethod(method) ||
        (method.access & (Opcodes.ACC_SYNTHETIC | Opcodes.ACC_BRIDGE | Opcodes.ACC_PRIVATE))
        != 0) {
      return false;
    }

    // Don't include generic methods
    if (method.signature != null && method.signature.startsWith("<")) {
      return false;
    }

    // Forbid any parameters
    if (!method.desc.startsWith("()")) {
      return false;
    }

    // Getters must return a value
    if (Type.getType(method.desc).getReturnType().equals(Type.VOID_TYPE)) {
      return false;
    }

    // Forbid methods starting with "hash" or "digest" as they most likely perform more than a
    // single operation
    if (AsmUtils.identifierStartsWithAnyOf(method.name, "hash", "digest")) {
      return false;
    }

    // Basic heuristic filters.
    // Allow a lot of common words denoting possible property accessors
    Predicate<String> basicHeuristics = (string) -> (
        AsmUtils.identifierStartsWithAnyOf(string, "get", "find", "to", "is", "has", "read") ||
            Arrays.asList("get", "equals").contains(string) ||

            // Some methods are in all lower-case and not separated by _ (for instance "irep")
            // We only accept those that the name heuristics do not exclude.
            (!string.contains("_") && string.toLowerCase().equals(string) &&
                !NameHeuristics.isExcludedName(string)));

    if (!basicHeuristics.test(method.name)) {
      return false;
    }

    // Iterate through method instructions.
    // Do some filtering and gather method body source to determine whether this looks like a getter
    ArrayList<AbstractInsnNode> methodBody = new ArrayList<>();
    // Labels and line numbers are dropped so that the size check below counts only real
    // instructions.
    for (int i = 0; i != method.instructions.size(); ++i) {
      final AbstractInsnNode insnNode = method.instructions.get(i);
      if (insnNode instanceof LabelNode || insnNode instanceof LineNumberNode) {
        continue;
      }

      methodBody.add(insnNode);
    }

    // Forbid methods with just "return this"
    if (methodBody.size() == 2 &&
        methodBody.get(0).getOpcode() == Opcodes.ALOAD &&
        ((VarInsnNode)methodBody.get(0)).var == 0 &&
        methodBody.get(1).getOpcode() == Opcodes.ARETURN) {
      return false;
    }

    // If we end up here, perform further checks.
    if (!Arrays.asList("size", "find", "toString").contains(method.name) &&
        !method.name.startsWith("get")) {
      // This scans the full list. Labels and line numbers report opcode -1 and match no case.
      for (int i = 0; i != method.instructions.size(); ++i) {
        final AbstractInsnNode insnNode = method.instructions.get(i);
        switch (insnNode.getOpcode()) {
          case Opcodes.PUTFIELD:
            return false;
          case Opcodes.INVOKESPECIAL:
          case Opcodes.INVOKEINTERFACE:
          case Opcodes.INVOKEVIRTUAL:
          case Opcodes.INVOKESTATIC:
            // Constructor calls are allowed whatever their owner.
            if (!((MethodInsnNode) insnNode).name.equals("<init>") &&
                !basicHeuristics.test(((MethodInsnNode) insnNode).name)) {
              return false;
            }
            break;
          case Opcodes.INVOKEDYNAMIC:
            if (!((InvokeDynamicInsnNode) insnNode).name.equals("<init>") &&
                !basicHeuristics.test(((InvokeDynamicInsnNode) insnNode).name)) {
              return false;
            }
            break;
        }
      }
    }
    return true;
  }
}
