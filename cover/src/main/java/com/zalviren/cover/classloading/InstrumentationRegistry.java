/*
 * Groups bytecode instrumentation steps and registers each group with the agent as one
 * InstrumentingTransformer, then retransforms already-loaded classes that any step names as a
 * target. The static instrumentedAgents set makes repeat calls to registerAllAgents skip groups
 * already registered. Retransformation still runs on every call when the agent supports it.
 * openInstrumentationModules separately opens JDK-internal packages through the agent's
 * Instrumentation; LockingClassLoader's static initializer calls registration first, then module
 * opening.
 */
package com.zalviren.cover.classloading;

import com.zalviren.cover.agent.Agent;
import com.zalviren.cover.classloading.bytecode.BytecodeTransformer;
import com.zalviren.cover.g.classloading.ClassLoadingLockTransformer;
import com.zalviren.cover.classloading.clock.ClockTransformer;
import com.zalviren.cover.classloading.fileleaks.FileLeaksTransformer;
import com.zalviren.cover.classloading.fuzzing.FuzzingTransformer;
import com.zalviren.cover.classloading.fuzzsteps.AdditionalFuzzStepTransformer;
import com.zalviren.cover.classloading.fuzzsteps.FuzzStepTransformer;
import com.zalviren.cover.instrument.jsr.JsrInliningTransformer;
import com.zalviren.cover.g.threading.ExecutorInstrumentationRule;
import com.zalviren.cover.g.threading.ReactorSchedulerTransformer;
import com.zalviren.cover.instrument.virtualthread.ThreadClassTransformer;
import com.zalviren.cover.jvmdependant.ModuleUtils;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.shaded.com.esotericsoftware.kryo.unsafe.UnsafeUtil;

import java.lang.instrument.UnmodifiableClassException;
import java.lang.reflect.AccessibleObject;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class InstrumentationRegistry {

  static {
    LoggerFactory.getLogger(InstrumentationRegistry.class);
  }

  /**
   * Holds groups already handed to Agent.registerAgent for the lifetime of this class in its
   * loader.
   */
  private static Set<InstrumentationGroup> instrumentedAgents = new LinkedHashSet<>();

  public enum InstrumentationGroup {
    /**
     * Order inside a group matters: InstrumentingTransformer makes the first listed step the
     * outermost visitor. Here JsrInliningTransformer sees each class first and ClockTransformer
     * feeds the writer.
     */
    FUZZTEST(
            JsrInliningTransformer.INSTANCE,
            ClassLoadingLockTransformer.INSTANCE,
            FuzzingTransformer.INSTANCE,
            FuzzStepTransformer.INSTANCE,
            AdditionalFuzzStepTransformer.INSTANCE,
            BytecodeTransformer.INSTANCE,
            ReactorSchedulerTransformer.INSTANCE,
            ClockTransformer.INSTANCE),
    THREAD_STOPPER_STDLIB(ExecutorInstrumentationRule.INSTANCE),
    FILE_LEAK_DETECTOR(FileLeaksTransformer.INSTANCE),
    VIRTUAL_THREAD_DETECTOR(ThreadClassTransformer.INSTANCE);

    final List<InstrumentationStep> instrumentationSteps;

    InstrumentationGroup(InstrumentationStep... instrumentationSteps) {
      this.instrumentationSteps = Arrays.asList(instrumentationSteps);
    }

    /**
     * Returns a read-only view; code in this class still reads the field directly.
     */
    public final List<InstrumentationStep> getInstrumentationSteps() {
      return Collections.unmodifiableList(instrumentationSteps);
    }
  }

  public static void registerAllAgents() {
    Arrays.stream(InstrumentationGroup.values())
        .forEach(
            group -> {
              // True only when some step in the group returns a non-empty target list. It is
              // computed even for groups already registered but is then unused.
              boolean reTransformingClass =
                  group
                      .instrumentationSteps
                      .stream()
                      .map(InstrumentationStep::getTargetClasses)
                      .flatMap(Collection::stream)
                      .findAny()
                      .isPresent();
              // Checking membership before adding means each group reaches registerAgent at most
              // once per call sequence.
              if (!instrumentedAgents.contains(group)) {
                instrumentedAgents.add(group);
                Agent.registerAgent(new InstrumentingTransformer(group.instrumentationSteps),
                        reTransformingClass);
              }
            });
    // Union of every step's targets across all groups; distinct drops classes named by more than
    // one step, and the array may be empty.
    Class<?>[] targetClasses =
        Arrays.stream(InstrumentationGroup.values())
            .flatMap(g -> g.instrumentationSteps.stream())
            .map(InstrumentationStep::getTargetClasses)
            .flatMap(Collection::stream)
            .distinct()
            .toArray(size -> new Class<?>[size]);

    // Without retransformation support, classes loaded before registration stay as they are; only
    // classes loaded later pass through the transformers.
    if (Agent.isReTransformationClassesSupported()) {
      try {
        Agent.retransformClasses(targetClasses);
      } catch (UnmodifiableClassException e) {
        // Converted to an unchecked exception, which LockingClassLoader's static initializer
        // catches and logs.
        throw new IllegalStateException("Failed to retransform classes", e);
      }
    }
  }

  public static void openInstrumentationModules() {
    Agent.injectInstrumentation(
        instrumentation -> {
          ModuleUtils.openModuleOf(
              instrumentation, InstrumentationRegistry.class, Pattern.class);
          ModuleUtils.openModuleOf(instrumentation, AccessibleObject.class, Process.class);
          try {
            // Class.forName is needed because these types cannot be named in source:
            // ProcessEnvironment and Pattern$Node are not public.
            ModuleUtils.openModuleOf(
                instrumentation, AccessibleObject.class, Class.forName("java.lang.ProcessEnvironment"));
            ModuleUtils.openModuleOf(
                instrumentation, AccessibleObject.class, Class.forName("java.util.regex.Pattern$Node"));
          } catch (ClassNotFoundException e) {
            // A missing JDK class fails here with AssertionError, while the Kryo block below uses
            // IllegalStateException; neither is a checked exception.
            throw new AssertionError(
                "Failed to open internal modules do give access to setAccessible", e);
          }
          try {
            ModuleUtils.openModuleOf(
                instrumentation, UnsafeUtil.class, Class.forName("sun.misc.Unsafe"));
            ModuleUtils.openModuleOf(
                instrumentation, UnsafeUtil.class, Class.forName("sun.nio.ch.DirectBuffer"));
            ModuleUtils.openModuleOf(
                instrumentation, UnsafeUtil.class, Class.forName("java.nio.DirectByteBuffer"));
          } catch (ClassNotFoundException classNotFoundException) {
            throw new IllegalStateException(
                "Failed to open internal modules for Kryo", classNotFoundException);
          }
        });
  }
}
