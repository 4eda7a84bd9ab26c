/*
 * Reports the opcode of each instruction it forwards through onOpcode, giving subclasses one place
 * to react to instructions without overriding every visit method. Each instruction visit calls the
 * hook first and then delegates to the next visitor, so the hook sees the opcode before the
 * instruction moves on. Labels, frames, line numbers and other non-instruction events pass through
 * without a report.
 */
package com.zalviren.cover.classloading.opcode;

import com.zalviren.shaded.org.objectweb.asm.Handle;
import com.zalviren.shaded.org.objectweb.asm.Label;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

public class OpcodeHookVisitor extends MethodVisitor {
  public OpcodeHookVisitor(int api, MethodVisitor mv) {
    super(api, mv);
  }

  /**
   * The default does nothing; subclasses override it to observe opcodes, including those of
   * instructions whose visit method carries no opcode argument.
   */
  protected void onOpcode(int opcode) {
    // Nothing to do
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
    onOpcode(opcode);
    super.visitFieldInsn(opcode, owner, name, descriptor);
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    // IINC, INVOKEDYNAMIC, LDC, LOOKUPSWITCH, MULTIANEWARRAY and TABLESWITCH are reported by
    // constant because their visit methods carry no opcode argument.
    onOpcode(Opcodes.IINC);
    super.visitIincInsn(var, increment);
  }

  @Override
  public void visitInsn(int opcode) {
    onOpcode(opcode);
    super.visitInsn(opcode);
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    onOpcode(opcode);
    super.visitIntInsn(opcode, operand);
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String descriptor, Handle handle, Object... bsmArgs) {
    onOpcode(Opcodes.INVOKEDYNAMIC);
    super.visitInvokeDynamicInsn(name, descriptor, handle, bsmArgs);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    onOpcode(opcode);
    super.visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLdcInsn(Object value) {
    onOpcode(Opcodes.LDC);
    super.visitLdcInsn(value);
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    onOpcode(Opcodes.LOOKUPSWITCH);
    super.visitLookupSwitchInsn(dflt, keys, labels);
  }

  @Override
  @Deprecated
  public void visitMethodInsn(int opcode, String owner, String name, String descriptor) {
    onOpcode(opcode);
    super.visitMethodInsn(opcode, owner, name, descriptor);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
    onOpcode(opcode);
    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
  }

  @Override
  public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
    onOpcode(Opcodes.MULTIANEWARRAY);
    super.visitMultiANewArrayInsn(descriptor, numDimensions);
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    onOpcode(Opcodes.TABLESWITCH);
    super.visitTableSwitchInsn(min, max, dflt, labels);
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    onOpcode(opcode);
    super.visitTypeInsn(opcode, type);
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    onOpcode(opcode);
    super.visitVarInsn(opcode, var);
  }
}
