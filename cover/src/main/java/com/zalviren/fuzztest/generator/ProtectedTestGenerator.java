/*
 * Scenario marked as calling user code in a protected way, whose only customisation is the
 * assertion adder it supplies. createTestHelper builds a DefaultAssertionAdder from the session
 * context. The observer index serves as the method index, and the per-method soft timeout is
 * converted to milliseconds. Type parameters are instantiated against the package of the
 * representative target method. The Spring proxy must already exist in the context when this runs.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.types.generics.InstantiateTypeParameters;

/**
 * Scenario that generates tests and adds assertions to them.
 */
@CallsUserCodeProtected
public class ProtectedTestGenerator extends SpringMockScenario {
  @CallsUserCodeUnprotected
  public ProtectedTestGenerator(MethodIdentifier unsafeReflections,
      Class<?> sandboxedUnderTest,
      FuzzTestSession session) {
    super(unsafeReflections, sandboxedUnderTest, session, false);
  }

  @Override
  final FuzzTestComponents createTarget(
          ExecutableInvocation methodUnderTest,
          TypeResolver solver,
          MockingDecider decider) {
    // Delegates unchanged to the parent; only the final modifier is added, so subclasses cannot
    // change how the target is created.
    return super.createTarget(methodUnderTest, solver, decider);
  }

  @Override
  public final String describe() {
    return "AlA";
  }

  @Override
  protected final AssertionAdder createTestHelper() {
    InstantiateTypeParameters typeParameters = new InstantiateTypeParameters(
            targetMethod.getRepresentativeMethod()
            .getPackage(), context.getUserClassLoader(),
            context.getObserverIndex());

    // Checked only when JVM assertions are enabled; otherwise a null proxy is passed on to
    // DefaultAssertionAdder.
    assert context.getSpringProxy() != null : "Lite spring proxy should have been " +
            "initialized before scenarios";

    return new DefaultAssertionAdder(
        context.getObserverIndex(),
        context.getConfiguration()
            .getPerMethodTimeouts()
            .getSoftTimeout()
            .toMillis(),
        context.getUserClassLoader(),
        context.getSpringProxy(),
        context.getConfiguration()
            .getMessageFormatter(),
        typeParameters);
  }
}
