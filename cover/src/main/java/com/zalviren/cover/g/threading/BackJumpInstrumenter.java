package com.zalviren.cover.g.threading;

import com.zalviren.shaded.org.objectweb.asm.Handle;
import com.zalviren.shaded.org.objectweb.asm.Label;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.commons.GeneratorAdapter;

/**
 * A {@link GeneratorAdapter} that inserts calls to the runtime's back-jump hook ({@code
 * onBackJump}, or {@code onCodeUnderTestBackJump} for code under test) while the current position
 * is critical according to its {@link CriticalSectionTracker}.
 *
 * <p>{@link #visitLabel(Label)} reports every label to the tracker, and the jump instructions call
 * {@link #handleJump(int, Label, Label...)} with their destinations, which emits the hook when a
 * destination is a critical label. Returns and throws emit the hook as well.
 */
public final class BackJumpInstrumenter extends GeneratorAdapter {
  /**
   * The tracker follows instructions in the order they are visited, so one tracker serves exactly
   * one method body.
   */
  private final CriticalSectionTracker tracker = new CriticalSectionTracker();

  private final boolean codeUnderTest;

  protected BackJumpInstrumenter(
      CatchBlockAdapter catchBlockAdapter,
      int access,
      String name,
      String descriptor,
      boolean codeUnderTest) {
    // Hooks emitted through super pass through the CatchBlockAdapter, so at a handler start its
    // catch hook comes ahead of any back-jump hook.
    super(Opcodes.ASM9, catchBlockAdapter, access, name, descriptor);
    this.codeUnderTest = codeUnderTest;
  }

  private void emitBackJumpCheck() {
    // only emit the hook while the current position is critical
    if (tracker.isCritical()) {
      // Calling super skips this class's visitMethodInsn, so the hook call itself does not make
      // the position critical.
      super.visitMethodInsn(
          Opcodes.INVOKESTATIC,
          RuntimeHooks.runtimeInternalName,
          codeUnderTest ? "onCodeUnderTestBackJump" : "onBackJump",
          "()V",
          false);
    }
  }

  @Override
  public final void visitIntInsn(int opcode, int operand) {
    // Of the int-operand opcodes, only NEWARRAY allocates; BIPUSH and SIPUSH leave the state
    // alone.
    if (opcode == Opcodes.NEWARRAY) {
      tracker.mergeActive();
    }
    super.visitIntInsn(opcode, operand);
  }

  @Override
  public final void visitTypeInsn(int opcode, String type) {
    switch (opcode) {
      case Opcodes.ANEWARRAY:
      case Opcodes.NEW:
        // Falling into the empty default is harmless, and CHECKCAST and INSTANCEOF do not count as
        // allocation.
        tracker.mergeActive();
      default:
        // do nothing
    }
    super.visitTypeInsn(opcode, type);
  }

  @Override
  public final void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
    tracker.mergeActive();
    super.visitFieldInsn(opcode, owner, name, descriptor);
  }

  @Override
  public final void visitMethodInsn(
      int opcode, String owner, String name, String descriptor, boolean isInterface) {
    tracker.mergeActive();
    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
  }

  @Override
  public final void visitInvokeDynamicInsn(
      String name, String descriptor, Handle bootstrapMethodHandle, Object... bootstrapMethodArgs) {
    tracker.mergeActive();
    super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArgs);
  }

  @Override
  public final void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
    tracker.mergeActive();
    super.visitMultiANewArrayInsn(descriptor, numDimensions);
  }

  @Override
  public final void visitInsn(int opcode) {
    switch (opcode) {
      // Entering or leaving a monitor counts as critical, just like a call.
      case Opcodes.MONITORENTER:
      case Opcodes.MONITOREXIT:
        tracker.mergeActive();
        break;
      case Opcodes.ATHROW:
      case Opcodes.IRETURN:
      case Opcodes.LRETURN:
      case Opcodes.FRETURN:
      case Opcodes.DRETURN:
      case Opcodes.ARETURN:
      case Opcodes.RETURN:
        // Leaving the method emits the hook before the exit instruction if the current path is
        // critical.
        emitBackJumpCheck();
        break;
      default:
        // no bookkeeping needed
    }
    super.visitInsn(opcode);
  }

  private void handleJump(int opcode, Label mainDestination, Label... otherDestinations) {
    // The hook goes ahead of the jump instruction, which the caller emits only after this returns.
    // For a conditional jump, the hook runs whether or not the branch is taken.
    if (tracker.enterLabels(mainDestination, otherDestinations)) {
      emitBackJumpCheck();
    }
    // The reset below must come after enterLabels has recorded the current labels under each
    // target. Those records are what bring the state back when a target label is visited.
    switch (opcode) {
      case Opcodes.GOTO:
      case Opcodes.TABLESWITCH:
      case Opcodes.LOOKUPSWITCH:
        // These instructions never fall through to the next instruction, so the current state
        // can be cleared.
        tracker.reset();
        break;
      default:
    }
  }

  @Override
  public final void visitJumpInsn(int opcode, Label label) {
    handleJump(opcode, label);
    super.visitJumpInsn(opcode, label);
  }

  @Override
  public final void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    handleJump(Opcodes.TABLESWITCH, dflt, labels);
    super.visitTableSwitchInsn(min, max, dflt, labels);
  }

  @Override
  public final void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    handleJump(Opcodes.LOOKUPSWITCH, dflt, labels);
    super.visitLookupSwitchInsn(dflt, keys, labels);
  }

  @Override
  public final void visitVarInsn(int opcode, int varIndex) {
    super.visitVarInsn(opcode, varIndex);
  }

  @Override
  public final void visitIincInsn(int varIndex, int increment) {
    super.visitIincInsn(varIndex, increment);
  }

  @Override
  public final void visitLdcInsn(Object value) {
    super.visitLdcInsn(value);
  }

  @Override
  public final void visitLabel(Label label) {
    // The tracker sees the label before any instruction at it, so restored labels apply to the
    // code that follows.
    tracker.enterLabel(label);
    super.visitLabel(label);
  }
}
