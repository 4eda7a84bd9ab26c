package com.zalviren.analysis.advice.tostring;

import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LdcInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.VarInsnNode;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/** Tells trivial {@code toString()} methods. */
public final class TrivialToStringAnalyzer {

  private TrivialToStringAnalyzer() {}

  /**
   * Whether the method only returns a string constant or a string field of its own class.
   *
   * @param method the {@code toString()} method
   * @param methodClass the class the method is a member of (binary or internal name)
   */
  public static boolean isTrivial(MethodNode method, String methodClass) {
    // Labels, line numbers and frames have opcode -1.
    List<AbstractInsnNode> code = StreamSupport.stream(method.instructions.spliterator(), false)
        .filter(insn -> insn.getOpcode() != -1)
        .collect(Collectors.toList());
    if (code.isEmpty() || code.get(code.size() - 1).getOpcode() != Opcodes.ARETURN) {
      return false;
    }
    if (code.size() == 2) {
      return code.get(0) instanceof LdcInsnNode && ((LdcInsnNode) code.get(0)).cst instanceof String;
    }
    return code.size() == 3
        && code.get(0).getOpcode() == Opcodes.ALOAD && ((VarInsnNode) code.get(0)).var == 0
        && code.get(1).getOpcode() == Opcodes.GETFIELD
        && ((FieldInsnNode) code.get(1)).owner.equals(methodClass.replace('.', '/'))
        && ((FieldInsnNode) code.get(1)).desc.equals("Ljava/lang/String;");
  }
}
