package com.zalviren.cover.classloading.fuzzsteps;

import com.zalviren.cover.agent.readwrite.Runtime;
import com.zalviren.cover.classloading.transform.ClassTransformer;
import com.zalviren.cover.classloading.transform.MethodRewritingVisitor;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Records the reads and writes that the code under test makes itself, besides those of the
 * library calls that {@link FuzzStepTransformer} sends through the wrappers: each field read or
 * write calls {@link Runtime#recordRead}/{@link Runtime#recordWrite} with the object (the owner
 * class for a static field) and the field name, each array element read or write {@link
 * Runtime#recordArrayRead}/{@link Runtime#recordArrayWrite} with the array and index, and each
 * object created with {@code new} is reported to {@link Runtime#recordNew} once constructed.
 */
public final class AdditionalFuzzStepTransformer extends ClassTransformer {
  public static final AdditionalFuzzStepTransformer INSTANCE = new AdditionalFuzzStepTransformer();

  private static final String RUNTIME = Type.getInternalName(Runtime.class);

  @Override
  public ClassVisitor createVisitor(ClassVisitor classVisitor, ClassLoader loader) {
    return new MethodRewritingVisitor(classVisitor) {
      @Override
      protected MethodVisitor wrapMethodVisitor(
          int access,
          String owner,
          String name,
          String descriptor,
          String signature,
          String[] exceptions,
          MethodVisitor visitor) {
        return new RecordingMethodVisitor(visitor, name.equals("<init>"));
      }
    };
  }

  private static final class RecordingMethodVisitor extends MethodVisitor {
    /** Types of the objects created by {@code new} and not yet constructed, innermost first. */
    private final Deque<String> created = new ArrayDeque<>();
    /**
     * In a constructor, {@code this} cannot be handed to the runtime before the super or this
     * constructor has run, so field writes before it are not recorded.
     */
    private boolean thisUninitialized;

    RecordingMethodVisitor(MethodVisitor visitor, boolean constructor) {
      super(Opcodes.ASM9, visitor);
      this.thisUninitialized = constructor;
    }

    private void record(String method, String descriptor) {
      super.visitMethodInsn(Opcodes.INVOKESTATIC, RUNTIME, method, descriptor, false);
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
      final boolean wide = Type.getType(descriptor).getSize() == 2;
      switch (opcode) {
        case Opcodes.GETFIELD: // object
          super.visitInsn(Opcodes.DUP);
          super.visitLdcInsn(name);
          record("recordRead", "(Ljava/lang/Object;Ljava/lang/String;)V");
          break;
        case Opcodes.PUTFIELD: // object, value
          if (thisUninitialized) {
            break;
          }
          if (wide) {
            super.visitInsn(Opcodes.DUP2_X1);
            super.visitInsn(Opcodes.POP2);
            super.visitInsn(Opcodes.DUP_X2);
          } else {
            super.visitInsn(Opcodes.DUP2);
            super.visitInsn(Opcodes.POP);
          }
          super.visitLdcInsn(name);
          record("recordWrite", "(Ljava/lang/Object;Ljava/lang/String;)V");
          break;
        default: // a static field is recorded on its class
          super.visitLdcInsn(Type.getObjectType(owner));
          super.visitLdcInsn(name);
          record(
              opcode == Opcodes.GETSTATIC ? "recordRead" : "recordWrite",
              "(Ljava/lang/Object;Ljava/lang/String;)V");
      }
      super.visitFieldInsn(opcode, owner, name, descriptor);
    }

    @Override
    public void visitInsn(int opcode) {
      if (opcode >= Opcodes.IALOAD && opcode <= Opcodes.SALOAD) { // array, index
        super.visitInsn(Opcodes.DUP2);
        record("recordArrayRead", "(Ljava/lang/Object;I)V");
      } else if (opcode == Opcodes.LASTORE || opcode == Opcodes.DASTORE) { // array, index, value
        super.visitInsn(Opcodes.DUP2_X2);
        super.visitInsn(Opcodes.POP2);
        super.visitInsn(Opcodes.DUP2_X2);
        record("recordArrayWrite", "(Ljava/lang/Object;I)V");
      } else if (opcode >= Opcodes.IASTORE && opcode <= Opcodes.SASTORE) {
        super.visitInsn(Opcodes.DUP_X2);
        super.visitInsn(Opcodes.POP);
        super.visitInsn(Opcodes.DUP2_X1);
        record("recordArrayWrite", "(Ljava/lang/Object;I)V");
      }
      super.visitInsn(opcode);
    }

    @Override
    public void visitTypeInsn(int opcode, String type) {
      if (opcode == Opcodes.NEW) {
        created.push(type);
      }
      super.visitTypeInsn(opcode, type);
    }

    @Override
    public void visitMethodInsn(
        int opcode, String owner, String name, String descriptor, boolean isInterface) {
      super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
      if (!name.equals("<init>")) {
        return;
      }
      if (created.isEmpty() || !created.peek().equals(owner)) {
        thisUninitialized = false; // the super or this constructor
        return;
      }
      created.pop();
      // The copy that new's dup left is on top once the object is constructed.
      super.visitInsn(Opcodes.DUP);
      record("recordNew", "(Ljava/lang/Object;)V");
    }
  }
}
