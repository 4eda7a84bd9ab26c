package com.zalviren.cover.classloading.transform;

import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

/**
 * A class visitor that lets subclasses put their own visitor in front of each method of the
 * visited class: they override {@link #rewriteMethod} or {@link #wrapMethodVisitor}, which receive
 * the method (with the internal name of its class as {@code owner}) and the visitor that writes it.
 */
public abstract class MethodRewritingVisitor extends ClassVisitor {
  /** Internal name of the visited class, set in {@link #visit}. */
  private String className;

  protected MethodRewritingVisitor(ClassVisitor classVisitor) {
    super(Opcodes.ASM9, classVisitor);
  }

  @Override
  public void visit(
      int version,
      int access,
      String name,
      String signature,
      String superName,
      String[] interfaces) {
    className = name;
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public MethodVisitor visitMethod(
      int access, String name, String descriptor, String signature, String[] exceptions) {
    final MethodVisitor visitor =
        super.visitMethod(access, name, descriptor, signature, exceptions);
    if (visitor == null) {
      return null;
    }
    return rewriteMethod(access, className, name, descriptor, signature, exceptions, visitor);
  }

  /** Returns the visitor for one method; by default {@link #wrapMethodVisitor}'s. */
  protected MethodVisitor rewriteMethod(
      int access,
      String owner,
      String name,
      String descriptor,
      String signature,
      String[] exceptions,
      MethodVisitor visitor) {
    return wrapMethodVisitor(access, owner, name, descriptor, signature, exceptions, visitor);
  }

  /** Returns the visitor for one method; by default the method passes unchanged. */
  protected MethodVisitor wrapMethodVisitor(
      int access,
      String owner,
      String name,
      String descriptor,
      String signature,
      String[] exceptions,
      MethodVisitor visitor) {
    return visitor;
  }
}
