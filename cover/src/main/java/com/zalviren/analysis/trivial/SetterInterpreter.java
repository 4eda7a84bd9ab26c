package com.zalviren.analysis.trivial;

import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.VarInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.SourceInterpreter;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.SourceValue;

import java.util.List;

/**
 * Follows where values come from while an analyzer runs over a method, and tells afterwards
 * whether the method is a trivial setter: it stores its only argument into one field, of
 * {@code this} or static, and does nothing else (no call, branch, constant, other store or field
 * read).
 */
final class SetterInterpreter extends SourceInterpreter {

  private boolean instanceMethod;

  private int argumentStores = 0;

  private boolean onlyTrivialSteps = true;

  SetterInterpreter() {
    super(Opcodes.ASM9);
  }

  /** Valid once the analyzer has run without an exception. */
  boolean isTrivialSetter() {
    return onlyTrivialSteps && argumentStores == 1;
  }

  @Override
  public SourceValue newParameterValue(boolean isInstanceMethod, int local, Type type) {
    this.instanceMethod = isInstanceMethod;
    return super.newParameterValue(isInstanceMethod, local, type);
  }

  @Override
  public SourceValue newOperation(AbstractInsnNode insn) {
    onlyTrivialSteps = false;
    return super.newOperation(insn);
  }

  @Override
  public SourceValue unaryOperation(AbstractInsnNode insn, SourceValue value) {
    if (insn.getOpcode() == Opcodes.PUTSTATIC && isLoadOf(value, instanceMethod ? 1 : 0)) {
      argumentStores++;
    } else {
      onlyTrivialSteps = false;
    }
    return super.unaryOperation(insn, value);
  }

  @Override
  public SourceValue binaryOperation(
      AbstractInsnNode insn, SourceValue value1, SourceValue value2) {
    if (insn.getOpcode() == Opcodes.PUTFIELD && instanceMethod
        && isLoadOf(value1, 0) && isLoadOf(value2, 1)) {
      argumentStores++;
    } else {
      onlyTrivialSteps = false;
    }
    return super.binaryOperation(insn, value1, value2);
  }

  @Override
  public SourceValue ternaryOperation(
      AbstractInsnNode insn, SourceValue value1, SourceValue value2, SourceValue value3) {
    onlyTrivialSteps = false;
    return super.ternaryOperation(insn, value1, value2, value3);
  }

  @Override
  public SourceValue naryOperation(AbstractInsnNode insn, List<? extends SourceValue> values) {
    onlyTrivialSteps = false;
    return super.naryOperation(insn, values);
  }

  /** Whether the value is only ever the local variable {@code local}, loaded as it was. */
  private static boolean isLoadOf(SourceValue value, int local) {
    return !value.insns.isEmpty()
        && value.insns.stream().allMatch(insn -> insn instanceof VarInsnNode
            && ((VarInsnNode) insn).var == local
            && insn.getOpcode() >= Opcodes.ILOAD && insn.getOpcode() <= Opcodes.ALOAD);
  }
}
