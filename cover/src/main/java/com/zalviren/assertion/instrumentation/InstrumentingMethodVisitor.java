package com.zalviren.assertion.instrumentation;

import com.zalviren.assertion.utils.LineInVariableTable;
import com.zalviren.assertion.utils.VariableInfo;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Where the given line begins, records the local variables that are in scope there with
 * {@link LocalVariableRecorder}.
 */
class InstrumentingMethodVisitor extends MethodVisitor {
  private static final String RECORDER = Type.getInternalName(LocalVariableRecorder.class);

  private final LineInVariableTable line;
  private final VariableInfo[] variables;

  InstrumentingMethodVisitor(MethodVisitor mv, LineInVariableTable line, VariableInfo[] variables) {
    super(Opcodes.ASM7, mv);
    this.line = line;
    this.variables = variables;
  }

  @Override
  public void visitLineNumber(int lineNumber, Label start) {
    super.visitLineNumber(lineNumber, start);
    if (lineNumber != line.lineNumber) {
      return;
    }
    super.visitMethodInsn(Opcodes.INVOKESTATIC, RECORDER, "start", "()V", false);
    for (VariableInfo variable : variables) {
      if (variable.name.equals("this") || !variable.lastPositionInScopeIsAfter(line.index)) {
        continue;
      }
      Type type = Type.getType(variable.signature);
      super.visitLdcInsn(variable.index);
      super.visitVarInsn(type.getOpcode(Opcodes.ILOAD), variable.index);
      box(type);
      super.visitMethodInsn(
          Opcodes.INVOKESTATIC, RECORDER, "record", "(ILjava/lang/Object;)V", false);
    }
  }

  /** Boxes a primitive on the stack with its wrapper's valueOf. */
  private void box(Type type) {
    String wrapper;
    switch (type.getSort()) {
      case Type.BOOLEAN: wrapper = "java/lang/Boolean"; break;
      case Type.BYTE: wrapper = "java/lang/Byte"; break;
      case Type.CHAR: wrapper = "java/lang/Character"; break;
      case Type.SHORT: wrapper = "java/lang/Short"; break;
      case Type.INT: wrapper = "java/lang/Integer"; break;
      case Type.LONG: wrapper = "java/lang/Long"; break;
      case Type.FLOAT: wrapper = "java/lang/Float"; break;
      case Type.DOUBLE: wrapper = "java/lang/Double"; break;
      default: return;
    }
    super.visitMethodInsn(Opcodes.INVOKESTATIC, wrapper, "valueOf",
        Type.getMethodDescriptor(Type.getObjectType(wrapper), type), false);
  }
}
