/*
 * Records the handler label of each typed try-catch block and sets a pending flag when such a
 * label is visited. The next instruction of any kind first emits DUP and a static onCatchBlock
 * call. The hook thus gets the caught exception while the original stays on the stack for the
 * handler. This relies on ASM visiting a try-catch block before its handler label. Frames and line
 * numbers are not intercepted, so they pass through ahead of the hook.
 */
package com.zalviren.cover.g.threading;

import com.zalviren.shaded.org.objectweb.asm.Handle;
import com.zalviren.shaded.org.objectweb.asm.Label;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Inserts a call to the runtime's {@code onCatchBlock} hook, passing a duplicate of the caught
 * exception, before the first instruction of every catch handler that declares an exception type.
 */
public final class CatchBlockAdapter extends MethodVisitor {
  /**
   * Handler labels of typed blocks; being a set, a handler shared by several blocks is stored
   * once.
   */
  private final Set<Label> catchLabels;
  /**
   * Set on reaching a handler label and cleared once the hook is emitted, so each arrival at a
   * handler yields one call.
   */
  private boolean pendingCatch = false;

  public CatchBlockAdapter(MethodVisitor mv) {
    super(Opcodes.ASM9, mv);
    this.catchLabels = new LinkedHashSet<>();
  }

  /** Emits the catch hook if a catch handler has just been entered. */
  private void emitCatchHook() {
    if (!pendingCatch) {
      return;
    }
    pendingCatch = false;
    // Emitted through super so these added instructions do not re-enter emitCatchHook; the call
    // pops the copy and leaves the exception for the handler's own code.
    super.visitInsn(Opcodes.DUP);
    super.visitMethodInsn(
        Opcodes.INVOKESTATIC,
        RuntimeHooks.runtimeInternalName,
        "onCatchBlock",
        "(Ljava/lang/Throwable;)V",
        false);
  }

  @Override
  public final void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    // A null type marks a catch-all handler such as `finally`; those are skipped
    if (type != null) {
      catchLabels.add(handler);
    }
    super.visitTryCatchBlock(start, end, handler, type);
  }

  @Override
  public final void visitMaxs(int maxStack, int maxLocals) {
    // A handler starts with one stack value, the exception, and the DUP adds a second, so at least
    // two slots are needed.
    super.visitMaxs(Integer.max(maxStack, 2), maxLocals);
  }

  @Override
  public final void visitLabel(Label label) {
    if (catchLabels.contains(label)) {
      pendingCatch = true;
    }
    super.visitLabel(label);
  }

  @Override
  public final void visitInsn(int opcode) {
    // Each instruction visitor below begins with this check, so the hook lands before whichever
    // instruction opens the handler.
    emitCatchHook();
    super.visitInsn(opcode);
  }

  @Override
  public final void visitIntInsn(int opcode, int operand) {
    emitCatchHook();
    super.visitIntInsn(opcode, operand);
  }

  @Override
  public final void visitVarInsn(int opcode, int varIndex) {
    emitCatchHook();
    super.visitVarInsn(opcode, varIndex);
  }

  @Override
  public final void visitTypeInsn(int opcode, String type) {
    emitCatchHook();
    super.visitTypeInsn(opcode, type);
  }

  @Override
  public final void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
    emitCatchHook();
    super.visitFieldInsn(opcode, owner, name, descriptor);
  }

  @Override
  public final void visitMethodInsn(
      int opcode, String owner, String name, String descriptor, boolean isInterface) {
    emitCatchHook();
    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
  }

  @Override
  public final void visitInvokeDynamicInsn(
      String name, String descriptor, Handle bootstrapMethodHandle, Object... bootstrapMethodArgs) {
    emitCatchHook();
    super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArgs);
  }

  @Override
  public final void visitJumpInsn(int opcode, Label label) {
    emitCatchHook();
    super.visitJumpInsn(opcode, label);
  }

  @Override
  public final void visitLdcInsn(Object value) {
    emitCatchHook();
    super.visitLdcInsn(value);
  }

  @Override
  public final void visitIincInsn(int varIndex, int increment) {
    emitCatchHook();
    super.visitIincInsn(varIndex, increment);
  }

  @Override
  public final void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    emitCatchHook();
    super.visitTableSwitchInsn(min, max, dflt, labels);
  }

  @Override
  public final void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    emitCatchHook();
    super.visitLookupSwitchInsn(dflt, keys, labels);
  }

  @Override
  public final void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
    emitCatchHook();
    super.visitMultiANewArrayInsn(descriptor, numDimensions);
  }
}
