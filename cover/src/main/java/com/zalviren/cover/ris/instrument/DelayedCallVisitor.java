/*
 * Wraps an ASM method visitor so that each method-call instruction is held back instead of written
 * at once, then written just before whatever visit event comes next, which keeps the output order
 * unchanged. A caller can instead take the held call with takePendingCall, which moves it into a
 * separate slot that flushing never touches, write other instructions, and later write it with
 * emitDelayedCall. The two slots are the only state, and takePendingCall must run before
 * emitDelayedCall or the latter throws.
 */
package com.zalviren.cover.ris.instrument;

import com.zalviren.shaded.org.objectweb.asm.AnnotationVisitor;
import com.zalviren.shaded.org.objectweb.asm.Handle;
import com.zalviren.shaded.org.objectweb.asm.Label;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.TypePath;

import javax.annotation.Nullable;

public class DelayedCallVisitor extends MethodVisitor {

  /**
   * The most recent method call not yet passed on; null when nothing is held.
   */
  @Nullable private PendingCall pendingCall;

  /**
   * A call taken out of normal flushing by takePendingCall, written only by emitDelayedCall.
   */
  @Nullable private PendingCall delayedCall;

  public DelayedCallVisitor(int api, MethodVisitor methodVisitor) {
    super(api, methodVisitor);
  }

  public final boolean hasPendingCall() {
    return pendingCall != null;
  }

  /**
   * Throws when nothing is held, for example when the previous visit event already flushed the
   * call.
   */
  public final PendingCall takePendingCall() {
    if (pendingCall == null) throw new IllegalStateException("No method call instruction was visited yet");
    // Moving the call to delayedCall and clearing pendingCall means later flushes can no longer
    // write it.
    delayedCall = pendingCall;
    pendingCall = null;
    return delayedCall;
  }

  public final void emitDelayedCall() {
    if (delayedCall == null) throw new IllegalStateException("No method call instruction was marked as delayed");
    // Any call visited after the take is written first: for a take, then a local load and a call
    // to m, then emit, the output is the load, m, then the taken call.
    flushPendingCall();
    super.visitMethodInsn(
        delayedCall.opcode, delayedCall.owner, delayedCall.name, delayedCall.descriptor, delayedCall.isInterface);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
    // A second call in a row pushes the first one out before itself, so at most one call is held
    // at a time.
    flushPendingCall();
    pendingCall = new PendingCall(opcode, owner, name, descriptor, isInterface);
  }

  /**
   * Writes the held call, if any, to the next visitor and clears the slot so it is never written
   * twice.
   */
  private void flushPendingCall() {
    if (pendingCall != null) {
      super.visitMethodInsn(
          pendingCall.opcode, pendingCall.owner, pendingCall.name, pendingCall.descriptor, pendingCall.isInterface);
      pendingCall = null;
    }
  }

  @Override
  public void visitCode() {
    // Both slots must be empty when a method body starts; this is checked only when assertions are
    // enabled.
    assert (pendingCall == null) : String.format("Expected null lastMethodsIn but got %s", pendingCall);
    assert (delayedCall == null) : String.format("Expected null delayedMethodsIn but got %s", delayedCall);
    super.visitCode();
  }

  @Override
  public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
    flushPendingCall();
    super.visitFrame(type, numLocal, local, numStack, stack);
  }

  @Override
  public void visitInsn(int opcode) {
    flushPendingCall();
    super.visitInsn(opcode);
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    flushPendingCall();
    super.visitIntInsn(opcode, operand);
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    flushPendingCall();
    super.visitVarInsn(opcode, var);
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    flushPendingCall();
    super.visitTypeInsn(opcode, type);
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
    flushPendingCall();
    super.visitFieldInsn(opcode, owner, name, descriptor);
  }

  @Override
  public void visitInvokeDynamicInsn(
      String name, String descriptor, Handle bootstrapMethodHandle, Object... bootstrapMethodArguments) {
    flushPendingCall();
    super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    flushPendingCall();
    super.visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLabel(Label label) {
    // Flushing before a label keeps the held call ahead of it, so a jump to that label does not
    // skip or repeat the call.
    flushPendingCall();
    super.visitLabel(label);
  }

  @Override
  public void visitLdcInsn(Object constant) {
    flushPendingCall();
    super.visitLdcInsn(constant);
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    flushPendingCall();
    super.visitIincInsn(var, increment);
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    flushPendingCall();
    super.visitTableSwitchInsn(min, max, dflt, labels);
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    flushPendingCall();
    super.visitLookupSwitchInsn(dflt, keys, labels);
  }

  @Override
  public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
    flushPendingCall();
    super.visitMultiANewArrayInsn(descriptor, numDimensions);
  }

  @Override
  public AnnotationVisitor visitInsnAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
    flushPendingCall();
    return super.visitInsnAnnotation(typeRef, typePath, descriptor, visible);
  }

  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    flushPendingCall();
    super.visitTryCatchBlock(start, end, handler, type);
  }

  @Override
  public AnnotationVisitor visitTryCatchAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
    flushPendingCall();
    return super.visitTryCatchAnnotation(typeRef, typePath, descriptor, visible);
  }

  @Override
  public void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index) {
    flushPendingCall();
    super.visitLocalVariable(name, descriptor, signature, start, end, index);
  }

  @Override
  public AnnotationVisitor visitLocalVariableAnnotation(
      int typeRef, TypePath typePath, Label[] start, Label[] end, int[] index, String descriptor, boolean visible) {
    flushPendingCall();
    return super.visitLocalVariableAnnotation(typeRef, typePath, start, end, index, descriptor, visible);
  }

  @Override
  public void visitLineNumber(int line, Label start) {
    flushPendingCall();
    super.visitLineNumber(line, start);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // Writes a call that is still held at the end of the code, so it is not lost when no other
    // instruction follows it.
    flushPendingCall();
    super.visitMaxs(maxStack, maxLocals);
  }

  /**
   * A held-back method call instruction. Its parameters are saved here until the call is emitted.
   */
  protected static final class PendingCall {
    public final int opcode;
    public final String owner;
    public final String name;
    public final String descriptor;
    public final boolean isInterface;

    /**
     * Private, so only the enclosing visitor creates these.
     */
    private PendingCall(int opcode, String owner, String name, String descriptor, boolean isInterface) {
      this.opcode = opcode;
      this.owner = owner;
      this.name = name;
      this.descriptor = descriptor;
      this.isInterface = isInterface;
    }
  }
}
