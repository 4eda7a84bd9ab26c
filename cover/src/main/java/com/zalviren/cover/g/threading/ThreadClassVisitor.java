package com.zalviren.cover.g.threading;

import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

/**
 * Instruments classes that are targeted via {@link ExecutorInstrumentationRule}: every method of a
 * {@code TimerThread} class gets a {@link CatchBlockAdapter}, and constructors of {@code
 * ExecutorService} classes get an {@link ExecutorServiceCreationAdapter}.
 */
public final class ThreadClassVisitor extends ClassVisitor {
  /**
   * Holds the internal name set in visit, which ASM calls before visitMethod.
   */
  private String className;

  public ThreadClassVisitor(ClassVisitor delegate) {
    super(Opcodes.ASM9, delegate);
  }

  @Override
  public final void visit(
      int version,
      int modifiers,
      String name,
      String signature,
      String superName,
      String[] interfaces) {
    className = name;
    super.visit(version, modifiers, name, signature, superName, interfaces);
  }

  @Override
  public final MethodVisitor visitMethod(
      int access, String name, String descriptor, String signature, String[] exceptions) {
    final MethodVisitor delegate =
        super.visitMethod(access, name, descriptor, signature, exceptions);
    // This is a substring test on the internal name, e.g. java/util/TimerThread. It is checked
    // first, so a class matching both names gets only the catch adapter.
    if (className.contains("TimerThread")) {
      return new CatchBlockAdapter(delegate);
    }
    if (className.contains("ExecutorService") && name.equals("<init>")) {
      return new ExecutorServiceCreationAdapter(delegate, access, name, descriptor);
    }
    return delegate;
  }
}
