package com.zalviren.analysis.size;

import java.util.List;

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
 * Detects factory methods that always return newly created objects.
 * It also just looks for the size of object on the stack.
 * This is a *sized value interpreter*, with a size one type of 'Top' to indicate where
 * incompatible sizes are merged.
 */
public class FactoryFinder extends Interpreter<Value> {
  public FactoryFinder() {
    super(Opcodes.ASM7);
  }

  /**
   * Returns the size kind for a type descriptor.
   *
   * @param type Type descriptor.
   * @return Appropriate BasicSizeValue;
   */
  private static BasicSizeValue kindOf(final Type type) {
    // A null type gives TOP, and void gives null so no value is pushed.
    if (type == null) {
      return BasicSizeValue.TOP;
    } else if (type.getSort() == Type.VOID) {
      return null;
    } else if (type.getSize() == 1) {
      return BasicSizeValue.SIZE1;
    } else {
      return BasicSizeValue.SIZE2;
    }
  }

  private static BasicSizeValue mergeKinds(
      final BasicSizeValue one,
      final BasicSizeValue two) {
    // Null counts as absent, so the other side is kept. Two different size 1 kinds join to NULL if
    // either is NULL and to TOP if either is TOP, otherwise to SIZE1. For example, SIZE1 with NEW
    // gives SIZE1, and NEW with NULL gives NULL.
    if (one == two) {
      return one;
    } else if (one == null) {
      return two;
    } else if (two == null) {
      return one;
    } else if (one.getSize() != two.getSize()) {
      return BasicSizeValue.TOP;
    } else if (one != BasicSizeValue.TOP && two != BasicSizeValue.TOP) {
      if (one != BasicSizeValue.NULL && two != BasicSizeValue.NULL) {
        return BasicSizeValue.SIZE1;
      } else {
        return BasicSizeValue.NULL;
      }
    }
    return BasicSizeValue.TOP;
  }

  /**
   * Did it find a factory method.
   *
   * @return True if it looks like a new object factory method.
   */
  public final boolean isNew() {
    if (kind == BasicSizeValue.NEW) {
      return true;
    }
    return false;
  }

  @Override
  public Value merge(final Value value1, final Value value2) {
    final BasicSizeValue left = (BasicSizeValue) value1;
    final BasicSizeValue right = (BasicSizeValue) value2;
    return mergeKinds(left, right);
  }

  @Override
  public void returnOperation(
      final AbstractInsnNode insn,
      final Value value,
      final Value expected) {
    final BasicSizeValue val = (BasicSizeValue) value;
    // Any return other than ARETURN sets TOP. TOP wins every later size 1 join, so the method can
    // no longer count as new.
    if (insn.getOpcode() != Opcodes.ARETURN) {
      kind = BasicSizeValue.TOP;
    } else {
      // Starting from null, a first ARETURN of NEW gives NEW. A later ARETURN of NULL turns it to
      // NULL.
      kind = mergeKinds(kind, val);
    }
  }

  @Override
  public Value naryOperation(
      final AbstractInsnNode insn,
      final List<? extends Value> values) {
    switch (insn.getOpcode()) {
      case Opcodes.INVOKEDYNAMIC:
        final InvokeDynamicInsnNode dynamicCall = (InvokeDynamicInsnNode) insn;
        // Call results are sized by return type and are never NEW. A void result is null.
        return FactoryFinder.kindOf(Type.getReturnType(dynamicCall.desc));
      case Opcodes.INVOKEVIRTUAL:
      case Opcodes.INVOKESPECIAL:
      case Opcodes.INVOKESTATIC:
      case Opcodes.INVOKEINTERFACE:
        final MethodInsnNode methodNode = (MethodInsnNode) insn;
        return FactoryFinder.kindOf(Type.getReturnType(methodNode.desc));
      default:
        // Reached for MULTIANEWARRAY. Arrays made this way are not counted as NEW.
        return BasicSizeValue.SIZE1;
    }
  }

  /**
   * Array stores push nothing.
   */
  @Override
  public Value ternaryOperation(
      final AbstractInsnNode insn,
      final Value value1,
      final Value value2,
      final Value value3) {
    // keep going!
    return null;
  }

  @Override
  public Value binaryOperation(
      final AbstractInsnNode insn,
      final Value value1,
      final Value value2) {
    final BasicSizeValue val = (BasicSizeValue) value1;
    switch (insn.getOpcode()) {
      case Opcodes.LALOAD:
      case Opcodes.DALOAD:
        return BasicSizeValue.SIZE2;
      // Comparisons of longs and doubles yield an int.
      case Opcodes.LCMP:
      case Opcodes.DCMPL:
      case Opcodes.DCMPG:
        return BasicSizeValue.SIZE1;
      default:
    }
    // Other binary operations keep the kind of the first operand. For example, LADD gives SIZE2
    // and IADD gives SIZE1.
    return val;
  }

  @Override
  public Value unaryOperation(
      final AbstractInsnNode insn,
      final Value value) {
    final BasicSizeValue val = (BasicSizeValue) value;
    switch (insn.getOpcode()) {
      case Opcodes.I2L:
      case Opcodes.I2D:
      case Opcodes.F2L:
      case Opcodes.F2D:
        return BasicSizeValue.SIZE2;
      case Opcodes.L2I:
      case Opcodes.L2F:
      case Opcodes.D2I:
      case Opcodes.D2F:
        return BasicSizeValue.SIZE1;
      case Opcodes.GETFIELD:
        assert insn instanceof FieldInsnNode;
        final FieldInsnNode field = (FieldInsnNode) insn;
        return kindOf(Type.getType(field.desc));
      default:
    }
    // Other unary operations keep the operand's kind. So a CHECKCAST of a NEW object stays NEW,
    // and L2D stays SIZE2.
    return val;
  }

  @Override
  public Value copyOperation(final AbstractInsnNode insn, final Value value) {
    final BasicSizeValue val = (BasicSizeValue) value;
    // Returned as is, so NEW survives stores, loads and DUPs.
    return val;
  }

  @Override
  public Value newOperation(final AbstractInsnNode insn) {
    switch (insn.getOpcode()) {
      case Opcodes.DCONST_0:
      case Opcodes.DCONST_1:
      case Opcodes.LCONST_0:
      case Opcodes.LCONST_1:
        return BasicSizeValue.SIZE2;
      case Opcodes.LDC:
        final LdcInsnNode ldc = (LdcInsnNode) insn;
        if (ldc.cst instanceof Long || ldc.cst instanceof Double) {
          return BasicSizeValue.SIZE2;
        }
        return BasicSizeValue.SIZE1;
      // These are the only instructions that produce NULL and NEW directly.
      case Opcodes.ACONST_NULL:
        return BasicSizeValue.NULL;
      case Opcodes.NEW:
        return BasicSizeValue.NEW;
      case Opcodes.GETSTATIC:
        final FieldInsnNode field = (FieldInsnNode) insn;
        return kindOf(Type.getType(field.desc));
      default:
        return BasicSizeValue.SIZE1;
    }
  }

  @Override
  public Value newValue(final Type type) {
    return kindOf(type);
  }

  /** kind of result in progress. */
  private BasicSizeValue kind = null;
}
