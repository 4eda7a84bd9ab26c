/*
 * Abstract interpreter for ASM bytecode analysis that decides whether a method only returns a
 * field of its receiver, and which field. GETFIELD on THIS yields a FieldValue and everything else
 * a BasicValue. Each returned value is folded into sourceFieldName, while any call, invokedynamic
 * or PUTFIELD sets it to TOP, after which no merge can give a FieldValue again. The name is
 * reported only when every return carried the same FieldValue instance and none of those
 * instructions occurred.
 */
package com.zalviren.analysis.values;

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

import com.zalviren.analysis.value.SizedValue;

public class FieldValueInterpreter extends Interpreter {
  /**
   * Holds a value, not a string: null before any return, then the merge of the returned values, or
   * TOP after a call or field write.
   */
  private SizedValue sourceFieldName;

  public FieldValueInterpreter() {
    super(Opcodes.ASM7);
  }


  /*
   * Merges two values.
   *
   * Returns the merged value. May be the first value, its supertype, or a supertype of
   * both values.
   */
  private static SizedValue mergeKinds(SizedValue first, SizedValue second) {
    // FieldValue does not override equals, so two separate reads of the same field are distinct
    // objects and fall through to the checks below.
    if (first.equals(second)) {
      return first;
    }

    if (first.getSize() != second.getSize()) {
      return BasicValue.TOP;
    }

    // Same-size BasicValues that differ are one-word ones, so THIS with GEN1 gives GEN1 and
    // anything with TOP gives TOP.
    if (!(first instanceof FieldValue) && ! (second instanceof FieldValue)) {
      assert first instanceof BasicValue;
      assert second instanceof BasicValue;

      if (first != BasicValue.TOP && second != BasicValue.TOP) {
        return BasicValue.GEN1;
      } else {
        return BasicValue.TOP;
      }
    } else {
      // A FieldValue merged with any equal-size value loses its name: an int field with THIS gives
      // GEN1, and a long field with GEN2 gives GEN2.
      if (first.getSize() == 1) {
        return BasicValue.GEN1;
      } else {
        return BasicValue.GEN2;
      }
    }
  }

  /**
   * Empty if no return occurred or the merged result is not a FieldValue, so it is meaningful only
   * after analysis.
   */
  public final Optional<String> sourceFieldName() {
    if (!(this.sourceFieldName instanceof FieldValue)) {
      return Optional.empty();
    }

    return Optional.of(((FieldValue)sourceFieldName).name);
  }

  @Override
  public Value merge(Value first, Value second) {
    return mergeKinds((SizedValue) first, (SizedValue) second);
  }

  /**
   * The first returned value is stored as is and later ones are merged in, so returns of two
   * different fields end as GEN1 or GEN2.
   */
  @Override
  public void returnOperation(AbstractInsnNode instruction, Value value, Value expected) {
    SizedValue actual = (SizedValue) value;
    if (this.sourceFieldName == null) {
      this.sourceFieldName = actual;
    } else {
      this.sourceFieldName = mergeKinds(this.sourceFieldName, actual);
    }
  }

  @Override
  public Value naryOperation(AbstractInsnNode instruction, List itemsObject) {
    // Any call rules out a plain field getter; MULTIANEWARRAY, the remaining n-ary case, leaves
    // the state unchanged.
    if (instruction instanceof InvokeDynamicInsnNode) {
      final InvokeDynamicInsnNode invokeDynamicInsnNode = ((InvokeDynamicInsnNode) instruction);
      this.sourceFieldName = BasicValue.TOP;
      return BasicValue.make(
          Type.getMethodType(invokeDynamicInsnNode.desc).getReturnType());
    } else if(instruction instanceof MethodInsnNode) {
      final MethodInsnNode methodInsnNode = ((MethodInsnNode) instruction);
      this.sourceFieldName = BasicValue.TOP;
      return BasicValue.make(
          Type.getMethodType(methodInsnNode.desc).getReturnType());
    } else {
      return BasicValue.GEN1; // MULTIANEWARRAY
    }
  }

  @Override
  public Value ternaryOperation(AbstractInsnNode instruction, Value value1, Value value2, Value value3) {
    return null;
  }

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
          return BasicValue.GEN2;
      // A field write on any object also rules out a plain getter.
      case Opcodes.PUTFIELD:
        this.sourceFieldName = BasicValue.TOP;
        return null;
      default:
        return BasicValue.GEN1;
    }
  }

  @Override
  public Value unaryOperation(AbstractInsnNode instruction, Value value) {
    SizedValue objectValue = (SizedValue) value;
    switch (instruction.getOpcode()) {
      case Opcodes.LNEG:
      case Opcodes.DNEG:
      case Opcodes.L2D:
      case Opcodes.D2L:
      case Opcodes.I2L:
      case Opcodes.I2D:
      case Opcodes.F2L:
      case Opcodes.F2D:
        return BasicValue.GEN2;
      // Only a read whose object reference is still THIS becomes a FieldValue.
      case Opcodes.GETFIELD:
        final FieldInsnNode fieldInsn = (FieldInsnNode) instruction;
        if (objectValue == BasicValue.THIS) {
          return new FieldValue(
              Type.getType(fieldInsn.desc),
              fieldInsn.name);
        }
        return BasicValue.make(Type.getType(fieldInsn.desc));
      case Opcodes.CHECKCAST:
      default:
        return BasicValue.GEN1;
    }
  }

  /**
   * Passing the value through keeps a FieldValue or THIS intact across loads, stores and DUP.
   */
  @Override
  public Value copyOperation(AbstractInsnNode instruction, Value value) {
    return (SizedValue) value;
  }

  @Override
  public Value newOperation(AbstractInsnNode instruction) {
    switch (instruction.getOpcode()) {
      case Opcodes.DCONST_0:
      case Opcodes.DCONST_1:
      case Opcodes.LCONST_0:
      case Opcodes.LCONST_1:
        return BasicValue.GEN2;
      case Opcodes.LDC:
        final LdcInsnNode ldcInsnNode = (LdcInsnNode) instruction;
        if (ldcInsnNode.cst instanceof Long || ldcInsnNode.cst instanceof Double) {
            return BasicValue.GEN2;
        }

        return BasicValue.GEN1;
      case Opcodes.NEW:
        return BasicValue.GEN1;
      // Static field reads never count as a source field.
      case Opcodes.GETSTATIC:
        FieldInsnNode fieldInsn = (FieldInsnNode) instruction;
        return BasicValue.make(Type.getType(fieldInsn.desc));
      default:
        return BasicValue.GEN1;
    }
  }

  @Override
  public Value newParameterValue(boolean isInstanceMethod, int localIndex, Type type) {
    if (isInstanceMethod && localIndex == 0) {
      return BasicValue.THIS;
    }
    return BasicValue.make(type);
  }

  @Override
  public Value newValue(Type type) {
    return BasicValue.make(type);
  }
}
