/*
 * Passes each newly constructed instance to the runtime's onExecutorServiceCreation hook at
 * constructor entry, after the super or this call has run.
 */
package com.zalviren.cover.g.threading;

import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.commons.AdviceAdapter;

/** Reports each newly constructed `ExecutorService` to the runtime on constructor entry. */
public final class ExecutorServiceCreationAdapter extends AdviceAdapter {
  public ExecutorServiceCreationAdapter(
      MethodVisitor delegate, int access, String methodName, String descriptor) {
    super(Opcodes.ASM9, delegate, access, methodName, descriptor);
  }

  @Override
  protected final void onMethodEnter() {
    super.onMethodEnter();
    // loadThis pushes the instance and the static call consumes it, leaving the stack as it was.
    loadThis();
    super.visitMethodInsn(
        Opcodes.INVOKESTATIC,
        RuntimeHooks.runtimeInternalName,
        "onExecutorServiceCreation",
        RuntimeHooks.executorServiceHookDescriptor,
        false);
  }
}
