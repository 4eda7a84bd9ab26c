package com.zalviren.cover.ris.instrument;

import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.commons.AdviceAdapter;

/**
 * This works like a normal ASM {@link AdviceAdapter}, but it holds back the last {@link
 * MethodVisitor#visitMethodInsn} call seen before {@link #onMethodEnter}. In a constructor this is
 * the call to the super or this constructor, so subclasses can emit bytecode right before it.
 *
 * <ul>
 *   <li>{@link #onDelayedCall} is called with the owner of the held-back call, before that call is
 *       emitted.
 *   <li>{@link #onEntered} is called on method entry, after the held-back call, if any, is
 *       emitted.
 * </ul>
 */
public abstract class DelayingAdviceAdapter extends AdviceAdapter {

  protected boolean methodEntered = false;

  private DelayedCallVisitor callVisitor;

  protected DelayingAdviceAdapter(
      int api, MethodVisitor methodVisitor, int access, String name, String desc) {
    super(
        Opcodes.ASM9,
        new DelayedCallVisitor(Opcodes.ASM9, methodVisitor),
        access,
        name,
        desc);
    // mv is the DelayedCallVisitor passed to the super constructor, so this cast always holds.
    this.callVisitor = (DelayedCallVisitor) this.mv;
  }

  @Override
  protected void onMethodEnter() {
    // In a constructor, AdviceAdapter calls this right after the super or this constructor call is
    // visited, so that call is the one held. In other methods it runs at visitCode, when nothing
    // is held yet.
    if (callVisitor.hasPendingCall()){
      DelayedCallVisitor.PendingCall pendingCall = callVisitor.takePendingCall();
      int opcode = pendingCall.opcode;
      String owner = pendingCall.owner;
      String name = pendingCall.name;
      String descriptor = pendingCall.descriptor;
      boolean isInterface = pendingCall.isInterface;
      // Runs before the held call is emitted, so the subclass's bytecode lands in front of it.
      onDelayedCall(owner);
      callVisitor.emitDelayedCall();
    }
    // Set before onEntered runs.
    methodEntered = true;
    onEntered();
  }

  protected abstract void onDelayedCall(String owner);

  protected abstract void onEntered();
}
