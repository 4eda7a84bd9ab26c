/*
 * ClassFileTransformer that runs the applicable steps of one group over a class's bytes with ASM.
 * Steps are filtered by appliesTo and chained as visitors around a ClassLoaderAwareClassWriter.
 * The original bytes are then read through that chain, and the rewritten bytes are returned. A
 * null return leaves the class unchanged; this happens when no step applies or when anything
 * throws.
 */
package com.zalviren.cover.classloading;

import com.zalviren.cover.agent.common.AgentLogging;
import com.zalviren.cover.agent.common.GlobalAgentLockObject;
import com.zalviren.cover.classloading.bytecode.ClassLoaderAwareClassWriter;
import com.zalviren.cover.sandbox.execution.ExecutionContext;
import com.zalviren.cover.sandbox.execution.TemporaryThreadDomain;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.util.CheckClassAdapter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Stack;

public final class InstrumentingTransformer implements ClassFileTransformer {
  private List<? extends InstrumentationStep> steps;

  public InstrumentingTransformer(List<? extends InstrumentationStep> steps) {
    this.steps = steps;
  }

  @Override
  public final byte[] transform(
          final ClassLoader loader,
          final String name,
          final Class<?> classBeingRedefined,
          final ProtectionDomain protectionDomain,
          final byte[] buffer) {
    try {

      // A stack reverses list order when popped: for applicable steps [A, B, C] the chain becomes
      // A(B(C(writer))), so A receives events first.
      Stack<InstrumentationStep> applicableSteps = new Stack<>();
      for (InstrumentationStep step : steps) {
        if (step.appliesTo(loader, name, classBeingRedefined)) {
          applicableSteps.push(step);
        }
      }
      if (applicableSteps.empty()) {
        return null;
      }
      // Filtering runs without the lock; only the rewrite is serialized on the shared agent lock
      // object.
      synchronized (GlobalAgentLockObject.SINGLETON) {

        dumpClass(buffer, "uninstrumented");
        final ClassReader reader = new ClassReader(buffer);
        final ClassLoaderAwareClassWriter writer = new ClassLoaderAwareClassWriter(loader, reader);
        ClassVisitor cv = writer;
        if (AgentLogging.validateInstrumentedClassFile) {
          // Placed between the steps and the writer, so it checks what the steps emit; true
          // enables data-flow checks.
          cv = new CheckClassAdapter(cv, true);
        }
        while (!applicableSteps.empty()) {
          cv = applicableSteps.pop().createVisitor(cv, loader);
        }
        // EXPAND_FRAMES hands visitors uncompressed stack map frames, which visitors that insert
        // or move code depend on.
        reader.accept(cv, ClassReader.EXPAND_FRAMES);
        final byte[] result = writer.toByteArray();
        dumpClass(result, "instrumented");

        return result;
      }
    } catch (Throwable t) {
      // Any failure, errors included, leaves the class uninstrumented.
      AgentLogging.debug(
          "transform: '%s': unexpected exception %s, %s",
          name, t.getClass().getName(), t.getMessage());
    }
    // Reached only after an exception or error was caught and logged.
    return null;
  }

  private static void dumpClass(final byte[] buffer, final String postfix) {
    // Returns before parsing when saving is off, so the common path costs nothing.
    if (!AgentLogging.shouldSaveInstrumentedClasses) return;
    final ClassReader reader = new ClassReader(buffer);
    String name = reader.getClassName();
    // IOExceptions are logged and ignored. Any other failure propagates to transform's catch and
    // leaves the class uninstrumented.
    try (TemporaryThreadDomain t = ExecutionContext.switchToCodeUnderOurControl()) {

      Files.createDirectories(AgentLogging.debugInformationDirectory);
      // For example, class "com/x/Foo" is written as "com.x.Foo.instrumented.class".
      final Path path =
          AgentLogging.debugInformationDirectory.resolve(
              name.replace('/', '.') + "." + postfix + ".class");
      try (OutputStream outputStream = new FileOutputStream(path.toFile())) {
        outputStream.write(buffer);
      }
    } catch (IOException e) {
      AgentLogging.debug(
          "transform: '%s': unable to dump class, ignoring error", name);
    }
  }
}
