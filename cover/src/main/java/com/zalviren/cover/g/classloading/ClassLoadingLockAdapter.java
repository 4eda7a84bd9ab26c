/*
 * Runs a static initializer's body while holding the class-loading critical section. visitCode
 * stores the result of acquireClassLoadingLock in a local and opens a catch-all try range over the
 * whole body. Each RETURN closes the section first, and visitMaxs appends a handler that closes it
 * and rethrows. allocateLockLocal must run before visitCode.
 */
package com.zalviren.cover.g.classloading;

import com.zalviren.fuzztest.shared.ClassLoadingCriticalSection;
import com.zalviren.fuzztest.shared.CriticalSection;
import com.zalviren.shaded.org.objectweb.asm.Label;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.commons.LocalVariablesSorter;
import com.zalviren.shaded.org.objectweb.asm.commons.TryCatchBlockSorter;

/**
 * Makes a method body run while holding the {@link CriticalSection} returned by {@code
 * ClassLoadingCriticalSection.acquireClassLoadingLock()}. The section is closed before every
 * {@code return} and when any exception leaves the method.
 */
public final class ClassLoadingLockAdapter extends MethodVisitor {
  private static String criticalSectionName =
      Type.getInternalName(CriticalSection.class);
  private static Type criticalSectionType = Type.getObjectType(criticalSectionName);
  private static String classLoadingSectionName =
      Type.getInternalName(ClassLoadingCriticalSection.class);
  private static String acquireLockDescriptor =
      Type.getMethodDescriptor(criticalSectionType);
  private Label startLabel = new Label();
  private Label endLabel = new Label();
  /**
   * Index from LocalVariablesSorter.newLocal; that sorter sits upstream, so the index is already
   * in the numbering downstream visitors see.
   */
  private int lockLocal;

  public ClassLoadingLockAdapter(TryCatchBlockSorter sorter) {
    super(Opcodes.ASM9, sorter);
  }

  private void releaseLock() {
    super.visitVarInsn(Opcodes.ALOAD, lockLocal);
    super.visitMethodInsn(Opcodes.INVOKEINTERFACE,
        criticalSectionName,
        "close",
        "()V",
        true);
  }

  @Override
  public final void visitInsn(int opcode) {
    if (opcode == Opcodes.RETURN) {
      releaseLock();
    }

    super.visitInsn(opcode);
  }

  @Override
  public final void visitCode() {
    super.visitCode();

    super.visitMethodInsn(Opcodes.INVOKESTATIC,
        classLoadingSectionName,
        "acquireClassLoadingLock",
        acquireLockDescriptor,
        false);
    super.visitVarInsn(Opcodes.ASTORE, lockLocal);

    // This covering block is visited before the body's own blocks, so the downstream
    // TryCatchBlockSorter must move it behind them, or it would catch their exceptions first.
    super.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
    super.visitLabel(startLabel);
  }

  @Override
  public final void visitMaxs(int maxStack, int maxLocals) {
    super.visitLabel(endLabel);
    releaseLock();
    super.visitInsn(Opcodes.ATHROW);
    // The handler holds the exception plus the loaded section, so two slots are the minimum; the
    // +1 covers the section pushed over the body's stack.
    super.visitMaxs(Integer.max(maxStack + 1, 2), maxLocals);
  }

  public final void allocateLockLocal(LocalVariablesSorter sorter) {
    this.lockLocal = sorter.newLocal(Type.getObjectType(criticalSectionName));
  }
}
