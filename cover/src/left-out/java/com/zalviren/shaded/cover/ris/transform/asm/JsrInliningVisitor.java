/*
 * Class visitor that, for class files of version 1.1 through 1.5, routes the class through a side
 * chain and passes any other version straight on. In that chain an anonymous visitor wraps every
 * method in JSRInlinerAdapter and feeds a CommonSuperWriter that computes frames. The version sent
 * into the chain is raised to 1.6. At visitEnd the writer's bytes are read back and replayed to
 * the original downstream visitor, so the downstream sees only the rewritten class.
 */
package com.zalviren.shaded.cover.ris.transform.asm;

import com.zalviren.shaded.cover.ris.runtime.hierarchy.ClassHierarchy;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.ClassWriter;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.commons.JSRInlinerAdapter;

/**
 * A class visitor that passes class files older than Java 6 through
 * {@link JSRInlinerAdapter} and a frame-computing writer, so that jsr
 * instructions are inlined, and hands them on as Java 6 class files.
 */
public final class JsrInliningVisitor extends ClassVisitor {
  private final ClassLoader loader;
  private final ClassHierarchy decider;
  /**
   * Set only for a pre-Java-6 class; stays null for classes that pass through.
   */
  private ClassWriter writer = null;
  private final int readFlags;
  /**
   * Holds the original downstream visitor while cv points at the inlining chain.
   */
  private ClassVisitor visitor = null;

  public JsrInliningVisitor(
      final ClassVisitor classVisitor,
      final ClassLoader loader,
      final ClassHierarchy decider,
      final int readFlags) {
    super(Opcodes.ASM9, classVisitor);
    this.loader = loader;
    this.decider = decider;
    this.readFlags = readFlags;
  }

  @Override
  public final void visit(final int version, final int access,
      final String name, final String signature, final String superName,
      final String[] interfaces) {
    final boolean shouldInstrument;
    // Only the listed pre-Java-6 versions are rewritten; 1.6 and later go through unchanged.
    switch (version) {
      case Opcodes.V1_2:
      case Opcodes.V1_3:
      case Opcodes.V1_4:
      case Opcodes.V1_5:
      case Opcodes.V1_1:
        shouldInstrument = true;
        break;
      default:
        shouldInstrument = false;
        break;
    }

    if (shouldInstrument) {
      // Must be saved before cv is replaced, because visitEnd replays the rewritten bytes into it.
      this.visitor = this.cv;

      this.writer = new CommonSuperWriter(this.loader, this.decider);

      this.cv = new ClassVisitor(Opcodes.ASM9, this.writer) {

        @Override
        public final MethodVisitor visitMethod(int access, String name, String desc,
            String signature, String[] exceptions) {
          final MethodVisitor mv = super.visitMethod(access, name, desc,
              signature, exceptions);

          return new JSRInlinerAdapter(mv, access, name, desc, signature, exceptions);
        }
      };

      // cv already points at the inlining chain, so this reaches the writer, not the downstream
      // visitor; 1.6 matches the frames the writer computes.
      super.visit(Opcodes.V1_6, access, name, signature, superName, interfaces);

    } else {
      super.visit(version, access, name, signature, superName, interfaces);
    }
  }

  @Override
  public final void visitEnd() {
    super.visitEnd();

    // Both fields are set only on the rewritten path. The finished bytes are parsed again and
    // replayed with the caller's read flags.
    if (this.writer != null && this.visitor != null) {
      final ClassReader classCopier = new ClassReader(this.writer.toByteArray());

      classCopier.accept(this.visitor, this.readFlags);
    }
  }
}
