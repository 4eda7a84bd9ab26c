/*
 * At constructor entry, passes the new instance to the runtime's onDisposableCreation hook.
 * AdviceAdapter runs onMethodEnter for a constructor after its super or this call, so the instance
 * is already initialized when loaded.
 */
package com.zalviren.cover.g.threading;

import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.commons.AdviceAdapter;

public final class DisposableCreationAdapter extends AdviceAdapter {
  public DisposableCreationAdapter(
      MethodVisitor delegate, int access, String methodName, String descriptor) {
    super(Opcodes.ASM9, delegate, access, methodName, descriptor);
  }

  @Override
  protected final void onMethodEnter() {
    super.onMethodEnter();
    loadThis();
    super.visitMethodInsn(
        Opcodes.INVOKESTATIC,
        RuntimeHooks.runtimeInternalName,
        "onDisposableCreation",
        "(Ljava/lang/Object;)V",
        false);
  }
}
