package com.zalviren.cover.classloading.fuzzing;

import com.zalviren.cover.agent.coverage.BlockCoverageRuntime;
import com.zalviren.cover.agent.coverage.CoverageRuntime;
import com.zalviren.cover.classloading.transform.ClassTransformer;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.Handle;
import com.zalviren.shaded.org.objectweb.asm.Label;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records the coverage of the code under test: each method calls {@link CoverageRuntime} on entry
 * ({@code onMethodEntry} with its class's index, then {@code onBasicBlockHit}), at the start of each
 * basic block ({@code onBasicBlockHit}), at the start of each catch handler ({@code
 * onCatchBlockEntry}) and before each return or throw ({@code onBasicBlockSpecialExit}). Block ids
 * and class indexes are numbered across all instrumented classes, and the block coverage bitsets
 * are extended for them once a class has been instrumented, before it can run.
 */
public final class FuzzingTransformer extends ClassTransformer {
  public static final FuzzingTransformer INSTANCE = new FuzzingTransformer();

  private static final String RUNTIME = Type.getInternalName(CoverageRuntime.class);

  static {
    // Loaded before any instrumented class can call it.
    CoverageRuntime.ensureLoaded();
  }

  /**
   * Block ids and class indexes handed out so far, and how far the bitsets have been extended.
   * Transformations run under the agent's global lock, so these need no lock of their own; one may
   * start inside another (a class loaded to compute frames), which is why ids are taken at once.
   */
  private static int blocks = 0;
  private static int classes = 0;
  private static int extendedBlocks = 0;
  private static int extendedClasses = 0;

  @Override
  public ClassVisitor createVisitor(ClassVisitor classVisitor, ClassLoader loader) {
    return new ClassVisitor(Opcodes.ASM9, classVisitor) {
      private Type classType;
      private int classIndex;

      @Override
      public void visit(
          int version,
          int access,
          String name,
          String signature,
          String superName,
          String[] interfaces) {
        classType = Type.getObjectType(name);
        classIndex = classes++;
        super.visit(version, access, name, signature, superName, interfaces);
      }

      @Override
      public MethodVisitor visitMethod(
          int access, String name, String descriptor, String signature, String[] exceptions) {
        final MethodVisitor visitor =
            super.visitMethod(access, name, descriptor, signature, exceptions);
        if (visitor == null || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
          return visitor;
        }
        return new CoverageMethodVisitor(visitor);
      }

      @Override
      public void visitEnd() {
        super.visitEnd();
        // Each call adds one class to the class bitset. Blocks numbered after a class transformed
        // within this one extended the bitsets still need a call of their own.
        while (extendedClasses < classes || extendedBlocks < blocks) {
          BlockCoverageRuntime.extendRuntimeBitsets(extendedBlocks, blocks, extendedClasses);
          extendedBlocks = blocks;
          extendedClasses++;
        }
      }

      /** Inserts the calls; a pending call is emitted before the next instruction. */
      final class CoverageMethodVisitor extends MethodVisitor {
        private final Map<Label, Integer> blockOfLabel = new IdentityHashMap<>();
        /** Handler label and the start label of its try block. */
        private final Map<Label, Label> handlers = new IdentityHashMap<>();
        /** A block starts here: the labels visited since the last instruction. */
        private final List<Label> pendingLabels = new ArrayList<>();
        private boolean pendingBlock = false;

        CoverageMethodVisitor(MethodVisitor visitor) {
          super(Opcodes.ASM9, visitor);
        }

        private void push(int value) {
          super.visitLdcInsn(value);
        }

        private void hook(String name, String descriptor) {
          super.visitLdcInsn(classType);
          super.visitMethodInsn(Opcodes.INVOKESTATIC, RUNTIME, name, descriptor, false);
        }

        private void flush() {
          if (!pendingBlock) {
            return;
          }
          pendingBlock = false;
          final int block = blocks++;
          Label handler = null;
          for (Label label : pendingLabels) {
            blockOfLabel.put(label, block);
            if (handlers.containsKey(label)) {
              handler = label;
            }
          }
          pendingLabels.clear();
          if (handler != null) {
            // The edge into a handler comes from the block its try range starts in, if known.
            final Integer tryBlock = blockOfLabel.get(handlers.get(handler));
            push(block);
            push(tryBlock == null ? -1 : tryBlock);
            hook("onCatchBlockEntry", "(IILjava/lang/Class;)V");
          } else {
            push(block);
            hook("onBasicBlockHit", "(ILjava/lang/Class;)V");
          }
        }

        @Override
        public void visitCode() {
          super.visitCode();
          push(classIndex);
          super.visitMethodInsn(Opcodes.INVOKESTATIC, RUNTIME, "onMethodEntry", "(I)V", false);
          // The first block's hit follows the labels at the start of the method.
          pendingBlock = true;
        }

        @Override
        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
          handlers.putIfAbsent(handler, start);
          super.visitTryCatchBlock(start, end, handler, type);
        }

        @Override
        public void visitLabel(Label label) {
          // Consecutive labels start one block; a handler label among them decides the hook.
          pendingLabels.add(label);
          pendingBlock = true;
          super.visitLabel(label);
        }

        @Override
        public void visitInsn(int opcode) {
          flush();
          if ((opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) || opcode == Opcodes.ATHROW) {
            hook("onBasicBlockSpecialExit", "(Ljava/lang/Class;)V");
          }
          super.visitInsn(opcode);
        }

        @Override
        public void visitJumpInsn(int opcode, Label label) {
          flush();
          super.visitJumpInsn(opcode, label);
          // The fall-through of a conditional jump is a block of its own.
          if (opcode != Opcodes.GOTO && opcode != Opcodes.JSR) {
            pendingBlock = true;
          }
        }

        @Override
        public void visitIntInsn(int opcode, int operand) {
          flush();
          super.visitIntInsn(opcode, operand);
        }

        @Override
        public void visitVarInsn(int opcode, int varIndex) {
          flush();
          super.visitVarInsn(opcode, varIndex);
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
          flush();
          super.visitTypeInsn(opcode, type);
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
          flush();
          super.visitFieldInsn(opcode, owner, name, descriptor);
        }

        @Override
        public void visitMethodInsn(
            int opcode, String owner, String name, String descriptor, boolean isInterface) {
          flush();
          super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        }

        @Override
        public void visitInvokeDynamicInsn(
            String name, String descriptor, Handle bootstrapMethodHandle, Object... arguments) {
          flush();
          super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, arguments);
        }

        @Override
        public void visitLdcInsn(Object value) {
          flush();
          super.visitLdcInsn(value);
        }

        @Override
        public void visitIincInsn(int varIndex, int increment) {
          flush();
          super.visitIincInsn(varIndex, increment);
        }

        @Override
        public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
          flush();
          super.visitTableSwitchInsn(min, max, dflt, labels);
        }

        @Override
        public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
          flush();
          super.visitLookupSwitchInsn(dflt, keys, labels);
        }

        @Override
        public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
          flush();
          super.visitMultiANewArrayInsn(descriptor, numDimensions);
        }
      }
    };
  }
}
