package com.zalviren.cover.classloading.bytecode;

import com.zalviren.cover.agent.defender.Runtime;
import com.zalviren.cover.classloading.transform.ClassTransformer;
import com.zalviren.cover.classloading.transform.MethodRewritingVisitor;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

/**
 * Sends the code under test's calls of dangerous JDK methods through the sandbox wrappers: a call
 * of a method that {@link Runtime#getDangerousMethods()} lists ({@code owner.name:descriptor}) calls
 * the static method of the same name in {@code com.zalviren.cover.wrappers.<owner>} instead, which
 * checks the policy and then makes the call. The receiver of an instance method becomes the
 * wrapper's first argument, and a constructor becomes the wrapper's {@code constructor} method.
 */
public final class BytecodeTransformer extends ClassTransformer {
  public static final BytecodeTransformer INSTANCE = new BytecodeTransformer();

  private static final String WRAPPERS_PACKAGE = "com/zalviren/cover/wrappers/";

  @Override
  public ClassVisitor createVisitor(ClassVisitor classVisitor, ClassLoader loader) {
    final Set<String> dangerousMethods = Runtime.getDangerousMethods();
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
        return new RedirectingMethodVisitor(visitor, owner) {
          @Override
          protected Redirect find(int opcode, String owner, String name, String descriptor) {
            final String method = owner.replace('/', '.') + "." + name + ":" + descriptor;
            if (!dangerousMethods.contains(method)) {
              return null;
            }
            final String wrapper = WRAPPERS_PACKAGE + owner;
            if (name.equals("<init>")) {
              return new Redirect(wrapper, "constructor",
                  descriptor.substring(0, descriptor.indexOf(')') + 1) + "L" + owner + ";", false);
            }
            if (opcode == Opcodes.INVOKESTATIC) {
              return new Redirect(wrapper, name, descriptor, false);
            }
            return new Redirect(wrapper, name, "(L" + owner + ";" + descriptor.substring(1), false);
          }
        };
      }
    };
  }

  /** A static method that a call is sent to, and whether it also takes the calling class. */
  public static final class Redirect {
    final String owner;
    final String name;
    final String descriptor;
    final boolean takesCallingClass;

    public Redirect(String owner, String name, String descriptor, boolean takesCallingClass) {
      this.owner = owner;
      this.name = name;
      this.descriptor = descriptor;
      this.takesCallingClass = takesCallingClass;
    }
  }

  /**
   * Replaces each method call for which {@link #find} gives a {@link Redirect} by a static call of
   * it. A constructor call ({@code new X(..)}) is replaced when it constructs an object created by
   * {@code new} in this method; the two uninitialised references that {@code new} and {@code dup}
   * left under the arguments are then dropped, leaving the wrapper's result. Calls of a super or
   * this constructor stay.
   */
  public abstract static class RedirectingMethodVisitor extends MethodVisitor {
    private final String className;
    /** Types of the objects created by {@code new} and not yet constructed, innermost first. */
    private final Deque<String> created = new ArrayDeque<>();

    protected RedirectingMethodVisitor(MethodVisitor visitor, String className) {
      super(Opcodes.ASM9, visitor);
      this.className = className;
    }

    /** The static method to call instead, or null to keep the call. */
    protected abstract Redirect find(int opcode, String owner, String name, String descriptor);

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
      final boolean constructor = name.equals("<init>");
      if (constructor) {
        if (created.isEmpty() || !created.peek().equals(owner)) {
          super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
          return;
        }
        created.pop();
      }
      final Redirect redirect =
          opcode == Opcodes.INVOKESPECIAL && !constructor
              ? null
              : find(opcode, owner, name, descriptor);
      if (redirect == null) {
        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        return;
      }
      if (redirect.takesCallingClass) {
        super.visitLdcInsn(Type.getObjectType(className));
      }
      super.visitMethodInsn(
          Opcodes.INVOKESTATIC, redirect.owner, redirect.name, redirect.descriptor, false);
      if (constructor) {
        super.visitInsn(Opcodes.DUP_X2);
        super.visitInsn(Opcodes.POP);
        super.visitInsn(Opcodes.POP);
        super.visitInsn(Opcodes.POP);
      }
    }
  }
}
