/*
 * Runs a method's bytecode abstractly under an ASM analyzer, tracking each value only by its size
 * plus two markers: THIS for local 0 of an instance method, and a FieldValue for each GETFIELD
 * read straight from THIS. When a method call's first popped value is such a FieldValue, that
 * field's name is kept and can be read through getFieldName. The name is never reset, so an
 * instance reports the first one interpreted across everything it has run. Merges collapse both
 * markers back to plain sizes.
 */
package com.zalviren.analysis.value;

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

/**
 * Records the name of the first field of {@code this} that is used as the
 * receiver of a method call.
 * Only one field is tracked, because this interpreter follows values, not the
 * local variable index used to store a field.
 * This is also a *sized value interpreter*, with a size one type of 'Top' to
 * indicate where incompatible sizes are merged.
 */
public class AdderSetterFinder extends Interpreter<Value> {

  public AdderSetterFinder() {
    super(Opcodes.ASM7);
  }

  /**
   * Empty until a call whose first value came from a field of THIS has been interpreted.
   */
  public final Optional<String> getFieldName() {
    if (fieldName == null) {
      return Optional.empty();
    }
    return Optional.of(fieldName);
  }

  @Override
  public Value merge(final Value value1, final Value value2) {
    final SizedValue left = (SizedValue) value1;
    final SizedValue right = (SizedValue) value2;
    // FieldValue has no equals of its own, so two reads of the same field match here only if they
    // are the same object; returning left unchanged lets the frame see that nothing changed.
    if (left.equals(right)) {
      return left;
    } else if (left.getSize() != right.getSize()) {
      // Mixing a size 1 and a size 2 value, such as GEN1 with GEN2, yields TOP, which is size 1.
      return ValueKind.TOP;
    } else {
      // left or right could be FieldValue or ValueKind
      if (left instanceof FieldValue || right instanceof FieldValue) {
        // Any merge involving a field value drops the field name: two different FieldValue objects
        // of a long field give GEN2, and a field merged with GEN1 gives GEN1.
        if (left.getSize() != 1) {
          return ValueKind.GEN2;
        }
        return ValueKind.GEN1;
      }
      assert left instanceof ValueKind;
      assert right instanceof ValueKind;
      // if either left or right is TOP, then return TOP.
      if (left == ValueKind.TOP || right == ValueKind.TOP) {
        return ValueKind.TOP;
      }
      // Other distinct size 1 kinds, such as THIS with GEN1, join to GEN1, so THIS is also lost
      // once merged.
      return ValueKind.GEN1;
    }
  }

  /** Track field name. */
  private String fieldName = null;

  @Override
  public void returnOperation(
      final AbstractInsnNode insn, final Value value, final Value expected) {}

  @Override
  public Value naryOperation(final AbstractInsnNode insn, final List<? extends Value> values) {
    if (insn instanceof InvokeDynamicInsnNode) {
      final InvokeDynamicInsnNode call = (InvokeDynamicInsnNode) insn;
      // ValueKind.make gives null for a void return type.
      return ValueKind.make(Type.getMethodType(call.desc).getReturnType());
    } else if (insn instanceof MethodInsnNode) {
      final MethodInsnNode call = (MethodInsnNode) insn;
      // For instance calls values holds the receiver first; for INVOKESTATIC it holds the first
      // argument, so a field passed there is recorded too.
      if (values.size() > 0 && values.get(0) instanceof FieldValue) {
        // only the first field used as a receiver is tracked.
        if (fieldName != null) {
          return ValueKind.make(Type.getMethodType(call.desc).getReturnType());
        }
        fieldName = ((FieldValue) values.get(0)).name;
        return ValueKind.make(Type.getMethodType(call.desc).getReturnType());
      } else {
        return ValueKind.make(Type.getMethodType(call.desc).getReturnType());
      }
    }
    // Reached for MULTIANEWARRAY.
    return ValueKind.GEN1;
  }

  @Override
  public Value ternaryOperation(
      final AbstractInsnNode insn,
      final Value first,
      final Value second,
      final Value third) {
    // keep going!
    return null;
  }

  @Override
  public Value binaryOperation(final AbstractInsnNode insn, final Value lhs, final Value rhs) {
    switch (insn.getOpcode()) {
      case Opcodes.IALOAD:
      case Opcodes.BALOAD:
      case Opcodes.CALOAD:
      case Opcodes.SALOAD:
      case Opcodes.AALOAD:
        return ValueKind.GEN1;
      case Opcodes.PUTFIELD:
        // keep going!
        return null;
      // LCMP and the DCMP forms fall to the default because they push an int.
      case Opcodes.LALOAD:
      case Opcodes.DALOAD:
      case Opcodes.LDIV:
      case Opcodes.LREM:
      case Opcodes.LMUL:
      case Opcodes.LADD:
      case Opcodes.LSUB:
      case Opcodes.LSHL:
      case Opcodes.LSHR:
      case Opcodes.LUSHR:
      case Opcodes.LAND:
      case Opcodes.LOR:
      case Opcodes.LXOR:
      case Opcodes.DDIV:
      case Opcodes.DREM:
      case Opcodes.DMUL:
      case Opcodes.DADD:
      case Opcodes.DSUB:
        return ValueKind.GEN2;
      default:
        return ValueKind.GEN1;
    }
  }

  @Override
  public Value unaryOperation(final AbstractInsnNode insn, final Value value) {
    final SizedValue val = (SizedValue) value;
    switch (insn.getOpcode()) {
      case Opcodes.IFEQ:
      case Opcodes.IFNE:
      case Opcodes.IFLT:
      case Opcodes.IFGE:
      case Opcodes.IFGT:
      case Opcodes.IFLE:
      case Opcodes.IFNULL:
      case Opcodes.IFNONNULL:
        return ValueKind.GEN1;
      case Opcodes.GETFIELD:
        {
          final FieldInsnNode field = (FieldInsnNode) insn;
          // Only a read whose owner is THIS becomes a FieldValue: in this.a.b, a is tracked but b
          // is plain.
          if (val != ValueKind.THIS) {
            return ValueKind.make(Type.getType(field.desc));
          }
          return new FieldValue(Type.getType(field.desc), field.name);
        }
      case Opcodes.LNEG:
      case Opcodes.DNEG:
      case Opcodes.I2L:
      case Opcodes.I2D:
      case Opcodes.L2D:
      case Opcodes.F2L:
      case Opcodes.F2D:
      case Opcodes.D2L:
        return ValueKind.GEN2;
      // Other unary operations, including CHECKCAST and ARRAYLENGTH, give GEN1, so casting a field
      // value drops its field marker.
      default:
        return ValueKind.GEN1;
    }
  }

  @Override
  public Value copyOperation(final AbstractInsnNode insn, final Value value) {
    // Loads, stores and DUPs keep the same object, so a field saved to a local and loaded again is
    // still a FieldValue.
    return (SizedValue) value;
  }

  @Override
  public Value newOperation(final AbstractInsnNode insn) {
    switch (insn.getOpcode()) {
      case Opcodes.LCONST_0:
      case Opcodes.LCONST_1:
      case Opcodes.DCONST_0:
      case Opcodes.DCONST_1:
        return ValueKind.GEN2;
      case Opcodes.GETSTATIC:
        final AbstractInsnNode field = insn;
        assert field instanceof FieldInsnNode;
        return ValueKind.make(Type.getType(((FieldInsnNode) field).desc));
      case Opcodes.LDC:
        final LdcInsnNode ldc = (LdcInsnNode) insn;
        if (ldc.cst instanceof Long || ldc.cst instanceof Double) {
          return ValueKind.GEN2;
        }
        return ValueKind.GEN1;
      default:
        return ValueKind.GEN1;
    }
  }

  @Override
  public Value newParameterValue(final boolean isInstanceMethod, final int localNumber,
      final Type type) {
    // Slot 0 of an instance method is the receiver, marked THIS so that a GETFIELD on it can be
    // recognised.
    if (isInstanceMethod && localNumber == 0) {
      return ValueKind.THIS;
    } else {
      return ValueKind.make(type);
    }
  }

  @Override
  public Value newValue(final Type type) {
    return ValueKind.make(type);
  }
}
