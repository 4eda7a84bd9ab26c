/*
 * Abstract interpreter for ASM bytecode analysis that tracks only value sizes and whether a slot
 * still holds the receiver, and records the first field the method assigns on that receiver. Local
 * 0 of an instance method starts as THIS and copies keep it, but merging it with another one-word
 * value gives GEN1, so a write after such a join is not recorded. sourceFieldName reports the
 * result once analysis has run.
 */
package com.zalviren.analysis.basic;

import java.util.List;
import java.util.Optional;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.analysis.Interpreter;
import org.objectweb.asm.tree.analysis.Value;

public class ThisFieldInterpreter extends Interpreter {
  /**
   * Set at most once, by the first PUTFIELD whose target is THIS, and stays null if no such write
   * occurs.
   */
  private String fieldName = null;

  public ThisFieldInterpreter() {
    super(Opcodes.ASM7);
  }

  /**
   * Sizes a GETFIELD or GETSTATIC result from its descriptor: long or double gives GEN2, any other
   * type GEN1.
   */
  private static PrimitiveValue fieldValueOf(AbstractInsnNode instruction) {
    assert instruction instanceof FieldInsnNode;
    final FieldInsnNode fieldInsn = (FieldInsnNode) instruction;
    return PrimitiveValue.make(Type.getType(fieldInsn.desc));
  }

  public final Optional<String> sourceFieldName() {
    if (this.fieldName == null) {
      return Optional.empty();
    }

    return Optional.of(this.fieldName);
  }

  /**
   * Same-size values that differ can only be one-word ones, so THIS with GEN1 gives GEN1 and TOP
   * with either gives TOP; GEN2 with GEN1 differs in size and gives TOP.
   */
  @Override
  public Value merge(Value firstValue, Value secondValue) {
    PrimitiveValue first = (PrimitiveValue) firstValue;
    PrimitiveValue second = (PrimitiveValue) secondValue;
    if (first.equals(second)) {
      return first;
    }

    if (first.getSize() != second.getSize()) {
      return PrimitiveValue.TOP;
    }

    assert first instanceof PrimitiveValue;
    assert second instanceof PrimitiveValue;

    if (first != PrimitiveValue.TOP && second != PrimitiveValue.TOP) {
      return PrimitiveValue.GEN1;
    } else {
      return PrimitiveValue.TOP;
    }
  }

  @Override
  public void returnOperation(AbstractInsnNode instruction, Value value, Value expected) {
    // Empty
  }

  /**
   * The pushed value comes from the descriptor's return type, and a void return gives null from
   * make.
   */
  @Override
  public Value naryOperation(AbstractInsnNode instruction, List itemsObject) {
    if (instruction instanceof InvokeDynamicInsnNode) {
      final InvokeDynamicInsnNode invokeDynamicInsnNode = ((InvokeDynamicInsnNode) instruction);
      return PrimitiveValue.make(
          Type.getMethodType(invokeDynamicInsnNode.desc).getReturnType());
    } else if(instruction instanceof MethodInsnNode) {
      final MethodInsnNode methodInsnNode = ((MethodInsnNode) instruction);
      return PrimitiveValue.make(
          Type.getMethodType(methodInsnNode.desc).getReturnType());
    } else {
      return PrimitiveValue.GEN1; // MULTIANEWARRAY
    }
  }

  @Override
  public Value ternaryOperation(AbstractInsnNode instruction, Value value1, Value value2, Value value3) {
    return null;
  }

  /**
   * For PUTFIELD, value1 is the object reference, so only writes to a field of THIS are recorded,
   * and null is returned because nothing is pushed. Long and double results give GEN2, all other
   * two-operand results GEN1.
   */
  @Override
  public Value binaryOperation(AbstractInsnNode instruction, Value value1, Value value2) {
    switch (instruction.getOpcode()) {
      case Opcodes.LALOAD:
      case Opcodes.DALOAD:
      case Opcodes.LADD:
      case Opcodes.DADD:
      case Opcodes.LSUB:
      case Opcodes.DSUB:
      case Opcodes.LMUL:
      case Opcodes.DMUL:
      case Opcodes.LDIV:
      case Opcodes.DDIV:
      case Opcodes.LREM:
      case Opcodes.DREM:
      case Opcodes.LSHL:
      case Opcodes.LSHR:
      case Opcodes.LUSHR:
      case Opcodes.LAND:
      case Opcodes.LOR:
      case Opcodes.LXOR:
          return PrimitiveValue.GEN2;
      case Opcodes.PUTFIELD:
        FieldInsnNode field = (FieldInsnNode) instruction;
        if (value1 == PrimitiveValue.THIS && this.fieldName == null) {
          this.fieldName = field.name;
        }
        return null;
      default:
        return PrimitiveValue.GEN1;
    }
  }

  /**
   * CHECKCAST and other unlisted opcodes give GEN1, so a cast receiver no longer counts as THIS.
   */
  @Override
  public Value unaryOperation(AbstractInsnNode instruction, Value value) {
    switch (instruction.getOpcode()) {
      case Opcodes.LNEG:
      case Opcodes.DNEG:
      case Opcodes.L2D:
      case Opcodes.D2L:
      case Opcodes.I2L:
      case Opcodes.I2D:
      case Opcodes.F2L:
      case Opcodes.F2D:
        return PrimitiveValue.GEN2;
      case Opcodes.GETFIELD:
        return fieldValueOf(instruction);
      case Opcodes.CHECKCAST:
      default:
        return PrimitiveValue.GEN1;
    }
  }

  /**
   * Returning the same value lets THIS survive ALOAD, ASTORE and DUP.
   */
  @Override
  public Value copyOperation(AbstractInsnNode instruction, Value value) {
    return (PrimitiveValue) value;
  }

  @Override
  public Value newOperation(AbstractInsnNode instruction) {
    switch (instruction.getOpcode()) {
      case Opcodes.DCONST_0:
      case Opcodes.DCONST_1:
      case Opcodes.LCONST_0:
      case Opcodes.LCONST_1:
        return PrimitiveValue.GEN2;
      // An LDC of a long or double takes two words, and any other constant takes one.
      case Opcodes.LDC:
        final LdcInsnNode ldcInsnNode = (LdcInsnNode) instruction;
        if (ldcInsnNode.cst instanceof Long || ldcInsnNode.cst instanceof Double) {
          return PrimitiveValue.GEN2;
        }
        return PrimitiveValue.GEN1;
      case Opcodes.NEW:
        return PrimitiveValue.GEN1;
      case Opcodes.GETSTATIC:
        return fieldValueOf(instruction);
      default:
        return PrimitiveValue.GEN1;
    }
  }

  /**
   * Slot 0 of an instance method is the receiver; every other parameter is sized by its type.
   */
  @Override
  public Value newParameterValue(boolean isInstanceMethod, int localIndex, Type type) {
    if (isInstanceMethod && localIndex == 0) {
      return PrimitiveValue.THIS;
    }
    return PrimitiveValue.make(type);
  }

  /**
   * A null type gives TOP and void gives null.
   */
  @Override
  public Value newValue(Type type) {
    return PrimitiveValue.make(type);
  }
}
