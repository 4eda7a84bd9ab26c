package com.zalviren.cover.g.threading;

import com.zalviren.cover.classloading.transform.MethodRewritingVisitor;
import com.zalviren.cover.commons.reflect.TypeNames;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;

import java.util.Arrays;

/**
 * Instruments methods as follows:
 *
 * <ul>
 *   <li>constructors of {@code reactor/core/} classes flagged as schedulers get a {@link
 *       DisposableCreationAdapter};
 *   <li>every other method gets a {@link CatchBlockAdapter} and a {@link BackJumpInstrumenter}.
 * </ul>
 */
public final class ReactorSchedulerClassVisitor extends MethodRewritingVisitor {
  /**
   * Stored in internal form, with slashes instead of dots.
   */
  private static String schedulerPackagePrefix = TypeNames.dotsToSlashes("reactor.core.scheduler.");

  /**
   * Set in visit, which ASM calls before any method, and read in rewriteMethod.
   */
  private boolean implementsScheduler = false;

  public ReactorSchedulerClassVisitor(ClassVisitor classVisitor) {
    super(classVisitor);
  }

  @Override
  public final void visit(
      int version,
      int modifiers,
      String name,
      String signature,
      String superName,
      String[] interfaces) {
    super.visit(version, modifiers, name, signature, superName, interfaces);

    // record whether the scheduler package name is among the class's interfaces
    if (Arrays.asList(interfaces).contains(schedulerPackagePrefix)) {
      implementsScheduler = true;
    }
  }

  @Override
  protected final MethodVisitor rewriteMethod(
      int access,
      String className,
      String methodName,
      String descriptor,
      String signature,
      String[] exceptions,
      MethodVisitor visitor) {
    // Scheduler constructors get only the creation hook, with no catch or back-jump
    // instrumentation.
    if (className.startsWith("reactor/core/") && implementsScheduler && methodName.equals("<init>")) {
      // report the newly created instance to ThreadStoppingAndExceptionHandlingRuntime
      return new DisposableCreationAdapter(visitor, access, methodName, descriptor);
    }
    // The back-jump instrumenter writes through this catch adapter, so both kinds of hook end up
    // in the same method.
    final CatchBlockAdapter catchBlockAdapter = new CatchBlockAdapter(visitor);
    // classes of these libraries are not treated as code under test
    final boolean codeUnderTest =
        !className.startsWith("org/springframework/")
            && !className.startsWith("org/apache/logging/")
            && !className.startsWith("org/junit/")
            && !className.startsWith("org/powermock/api/mockito/");
    // codeUnderTest chooses between onCodeUnderTestBackJump and onBackJump.
    return new BackJumpInstrumenter(
        catchBlockAdapter, access, methodName, descriptor, codeUnderTest);
  }
}
