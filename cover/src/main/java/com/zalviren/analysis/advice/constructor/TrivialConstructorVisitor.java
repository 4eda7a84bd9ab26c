package com.zalviren.analysis.advice.constructor;

import com.zalviren.shaded.org.objectweb.asm.Handle;
import com.zalviren.shaded.org.objectweb.asm.Label;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

/**
 * Visits a constructor and tells whether it does nothing but call the no-argument constructor of
 * its superclass: {@code aload 0; invokespecial <init>()V; return}. Labels, line numbers, frames
 * and local variables are ignored.
 */
public final class TrivialConstructorVisitor extends MethodVisitor {

  /** How many of the three expected instructions were seen, in order; -1 once another came. */
  private int step = 0;

  public TrivialConstructorVisitor() {
    super(Opcodes.ASM9);
  }

  public boolean isTrivial() {
    return step == 3;
  }

  private void expect(int expectedStep, boolean matches) {
    step = step == expectedStep && matches ? step + 1 : -1;
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    expect(0, opcode == Opcodes.ALOAD && var == 0);
  }

  @Override
  public void visitMethodInsn(
      int opcode, String owner, String name, String descriptor, boolean isInterface) {
    expect(1, opcode == Opcodes.INVOKESPECIAL && name.equals("<init>") && descriptor.equals("()V"));
  }

  @Override
  public void visitInsn(int opcode) {
    expect(2, opcode == Opcodes.RETURN);
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    step = -1;
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    step = -1;
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
    step = -1;
  }

  @Override
  public void visitInvokeDynamicInsn(
      String name, String descriptor, Handle bootstrapMethodHandle, Object... arguments) {
    step = -1;
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    step = -1;
  }

  @Override
  public void visitLdcInsn(Object value) {
    step = -1;
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    step = -1;
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    step = -1;
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    step = -1;
  }

  @Override
  public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
    step = -1;
  }
}
