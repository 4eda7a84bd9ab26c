package com.zalviren.cover.instrumentation.staticInitializers;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * This class generates the bytecode to protect a class's static initializer.
 * <p>
 * A static initializer in Java is implicitly run when classes are loaded or initialized and it's a
 * static block or snippet from the top level of a class.
 * </p><p>Its bytecode implementation is a method named <code>&lt;clinit&gt;</code>.
 * </p><p>
 * The dependencies between initializing classes can cause deadlocks.
 * <ul>
 *   <li> Thread A creates an instance of A which in turns creates an instance of B.</li>
 * <li>Thread B creates an instance of B which turns creates an instance of A.</li>
 * <li>Thread N does other things.</li>
 * </ul>
 * This code emits a lock at its entry point into <code>&lt;clinit&gt;</code> and releases it at
 * the end so that <code>&lt;clinit&gt;</code> always runs in its own lock.
 * </p>
 */
public class StaticInitializerInstrumenter extends MethodVisitor {
  /**
   * The internal name of the lock used.
   */
  public static final String LOCK_TNAME = "com/zalviren/fuzztest/shared/CriticalSection";
  /**
   * The type of the lock used.
   */
  public static final Type LOCK_TYPE = Type.getObjectType(LOCK_TNAME);
  /**
   * The lock release method name.
   */
  public static final String RELEASE_METHOD = "close";
  /**
   * The lock release method descriptor.
   */
  public static final String RELEASE_DESC = "()V";
  /**
   * The internal name of the class used to generate locks to protect &lt;clinit&gt; with.
   */
  public static final String TRANSIENT_CLASS_LOADER_TNAME =
    "com/zalviren/fuzztest/shared/ClassLoadingCriticalSection";
  /**
   * The lock acquire method name.
   */
  public static final String ACQUIRE_NAME = "acquireClassLoadingLock";
  /**
   * The lock acquire method descriptor.
   */
  public static final String ACQUIRE_DESC = Type.getMethodDescriptor(LOCK_TYPE);
  /**
   * An ASM label that should be used to mark the start of the code region to be protected.
   */
  private Label start;
  /**
   * An ASM label that should be used to mark the end of the code region to be protected.
   */
  private Label end;
  /**
   * The slot in the local variable table to hold the lock reference in.
   */
  private int lockVariable;

  /**
   * Create the static initializer enhancer to instrument against a given visitor.
   *
   * @param methodVisitor The visitor to decorate.
   */
  public StaticInitializerInstrumenter(final MethodVisitor methodVisitor) {
    // Both labels are created once, so each instance can instrument exactly one <clinit>.
    // setLocalVariableSupplier must be called before visitCode, or lockVariable stays at slot 0.
    super(Opcodes.ASM7, methodVisitor);
    this.start = new Label();
    this.end = new Label();
  }

  /**
   * Emit the bytecode to release a lock.
   */
  private void visitUnlock() {
    super.visitVarInsn(Opcodes.ALOAD, lockVariable);
    super.visitMethodInsn(
      Opcodes.INVOKEINTERFACE,
      LOCK_TNAME,
      RELEASE_METHOD,
      RELEASE_DESC,
      true
    );
  }

  @Override
  public void visitInsn(final int opcode) {
    // A <clinit> returns void, so plain RETURN is its only normal exit. Each one releases the lock
    // first, so no normal path leaves it held.
    if (opcode == Opcodes.RETURN) {
      visitUnlock();
    }
    super.visitInsn(opcode);
  }

  @Override
  public void visitCode() {
    super.visitCode();
    // The lock is acquired before the start label. If acquiring throws, the catch-all handler does
    // not run, and close is never called on a lock that was never stored.
    super.visitMethodInsn(
      Opcodes.INVOKESTATIC,
      TRANSIENT_CLASS_LOADER_TNAME,
      ACQUIRE_NAME,
      ACQUIRE_DESC,
      false
    );
    // The lock stays in its own slot for the whole method, so every exit path and the handler can
    // reload it.
    super.visitVarInsn(Opcodes.ASTORE, lockVariable);
    // This catch-all handler (null type) covers everything between start and end. The handler
    // begins at end, outside its own range, so a throw from close inside the handler is not caught
    // again.
    super.visitTryCatchBlock(start, end, end, null);
    super.visitLabel(start);
  }

  @Override
  public void visitMaxs(final int maxStack, final int maxLocals) {
    // visitMaxs comes after the last body instruction, so the handler is appended after all
    // original code.
    super.visitLabel(end);
    // At handler entry the verifier needs one local, the lock reference, and exactly one stack
    // entry, the caught Throwable.
    super.visitFrame(Opcodes.F_NEW,
      1, new Object[] {LOCK_TNAME},
      1, new Object[] {"java/lang/Throwable"}
    );

    // close consumes only the lock reference it pushes, so the caught Throwable is still on the
    // stack for ATHROW to rethrow unchanged.
    visitUnlock();
    super.visitInsn(Opcodes.ATHROW);
    // The +1 covers pushing the lock on top of whatever is on the stack at a RETURN. The handler
    // needs 2 (Throwable plus lock). For example, a body with maxStack 3 gives 4, and an empty
    // body gives 2.
    super.visitMaxs(Integer.max(maxStack + 1, 2), maxLocals);
  }

  /**
   * Injects the local variable table to for the visitor to use.
   *
   * @param variables The current local variable table.
   */
  public void setLocalVariableSupplier(final LocalVariablesSorter variables) {
    lockVariable = variables.newLocal(Type.getObjectType(LOCK_TNAME));
  }
}
