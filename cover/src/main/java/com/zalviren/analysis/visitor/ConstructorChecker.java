/*
 * Walks one method's instructions as a state machine that matches exactly ALOAD 0, an
 * INVOKESPECIAL of a no-argument <init>, then RETURN; isMatched is true only after that sequence
 * and nothing else. Every other instruction kind sets state 4, which no method leaves, so the
 * state never resets and an instance serves one method. Labels, line numbers and frames don't
 * change the state, because their visit methods aren't overridden here.
 */
package com.zalviren.analysis.visitor;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Checks a method to see if it is a basic constructor with no arguments.
 */
public final class ConstructorChecker extends MethodVisitor {

  public ConstructorChecker() {
    super(Opcodes.ASM7);
  }

  @Override
  public final void visitInsn(final int opcode) {
    // Only the RETURN right after the <init> call matches; any other zero-operand instruction, or
    // a RETURN at another point, fails. Trace: ALOAD 0 gives 1, the call gives 2, RETURN gives 3;
    // an extra POP afterwards gives 4.
    if (state == 2 && opcode == Opcodes.RETURN) {
      state = 3;
    } else {
      state = 4;
    }
  }

  // 0 start, 1 after ALOAD 0, 2 after the <init> call, 3 after RETURN, 4 no match.
  private int state = 0;

  @Override
  public final void visitIntInsn(final int opcode, final int operand) {
    state = 4;
  }

  @Override
  public final void visitVarInsn(final int opcode, final int number) {
    if (state == 0 && opcode == Opcodes.ALOAD && number == 0) {
      state = 1;
    } else {
      state = 4;
    }
  }

  @Override
  public final void visitTypeInsn(final int opcode, final String type) {
    state = 4;
  }

  @Override
  public final void visitFieldInsn(
      final int opcode, final String owner, final String name, final String desc) {
    state = 4;
  }

  @Override
  public final void visitMethodInsn(
      final int opcode,
      final String owner,
      final String name,
      final String desc,
      final boolean itf) {
    // The owner isn't checked, so a call to the no-argument <init> of any class counts.
    if (state == 1
        && opcode == Opcodes.INVOKESPECIAL
        && name.equals("<init>")
        && desc.equals("()V")) {
      state = 2;
    } else {
      state = 4;
    }
  }

  @Override
  public final void visitInvokeDynamicInsn(
      final String name,
      final String desc,
      final Handle bsm,
      final Object... bsmArgs) {
    state = 4;
  }

  @Override
  public final void visitJumpInsn(final int opcode, final Label label) {
    state = 4;
  }

  @Override
  public final void visitLdcInsn(final Object cst) {
    state = 4;
  }

  @Override
  public final void visitIincInsn(final int varNum, final int value) {
    state = 4;
  }

  @Override
  public final void visitTableSwitchInsn(
      final int min,
      final int max,
      final Label defaultLabel,
      final Label... labels) {
    state = 4;
  }

  @Override
  public final void visitLookupSwitchInsn(
      final Label defaultLabel,
      final int[] keys,
      final Label[] labels) {
    state = 4;
  }

  @Override
  public final void visitMultiANewArrayInsn(final String descriptor, final int numDimensions) {
    state = 4;
  }

  @Override
  public final void visitTryCatchBlock(
      final Label start,
      final Label end,
      final Label handler,
      final String type) {
    // A try/catch block rules the method out even though it is not an instruction.
    state = 4;
  }

  /**
   * Returns true if the visited method only calls a no-argument constructor on this and returns.
   */
  public final boolean isMatched() {
    if (state == 3) {
      return true;
    } else {
      return false;
    }
  }
}
