package com.zalviren.analysis.advice.getter;

import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.VarInsnNode;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/** Tells trivial getters: methods that only return one field of their own class. */
public final class TrivialGetterAnalyzer {

  private TrivialGetterAnalyzer() {}

  /**
   * Whether the method takes no argument and its code is {@code return this.field;} (or
   * {@code return Owner.field;} for a static field) for a field declared in the class.
   *
   * @param method the method to analyze
   * @param methodClass the class the method is a member of (binary or internal name)
   * @param fields the fields declared in that class
   */
  public static boolean isTrivialGetter(
      MethodNode method, String methodClass, List<FieldNode> fields) {
    if (Type.getArgumentTypes(method.desc).length != 0
        || Type.getReturnType(method.desc) == Type.VOID_TYPE) {
      return false;
    }
    // Labels, line numbers and frames have opcode -1.
    List<AbstractInsnNode> code = StreamSupport.stream(method.instructions.spliterator(), false)
        .filter(insn -> insn.getOpcode() != -1)
        .collect(Collectors.toList());
    boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
    int read = isStatic ? 0 : 1;
    if (code.size() != read + 2) {
      return false;
    }
    if (!isStatic && !(code.get(0).getOpcode() == Opcodes.ALOAD
        && ((VarInsnNode) code.get(0)).var == 0)) {
      return false;
    }
    AbstractInsnNode get = code.get(read);
    if (get.getOpcode() != (isStatic ? Opcodes.GETSTATIC : Opcodes.GETFIELD)) {
      return false;
    }
    FieldInsnNode field = (FieldInsnNode) get;
    int returnOpcode = code.get(read + 1).getOpcode();
    return field.owner.equals(methodClass.replace('.', '/'))
        && fields.stream().anyMatch(f -> f.name.equals(field.name) && f.desc.equals(field.desc))
        && returnOpcode >= Opcodes.IRETURN && returnOpcode <= Opcodes.ARETURN;
  }
}
