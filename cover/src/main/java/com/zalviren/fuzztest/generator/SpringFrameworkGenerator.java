/*
 * Builds Spring scenarios for one target method on top of AbstractSpringScenario, passing the
 * session's Spring proxy to the superclass. Its assertions come from an AssertionAddingGenerator
 * scoped to the package of the target's representative method. Its test source is a
 * FilteringScenarioGenerator that uses the session's scenario for the given attribute when one
 * exists.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.spring.XmlConfigIndex;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.generator.core.AssertionAddingGenerator;
import com.zalviren.fuzztest.generator.core.FilteringScenarioGenerator;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;
import com.zalviren.tir.MethodSolver;
import com.zalviren.tir.TypeResolver;

import java.util.Optional;

/**
 * Spring-framework-specific generator.
 */
@CallsUserCodeProtected
public final class SpringFrameworkGenerator
        extends AbstractSpringScenario {
    /**
     * Field initializers run after the superclass constructor returns, so configuration must
     * already be set by then for the classpath to be read here.
     */
    final XmlConfigIndex classpathLoader =
            XmlConfigIndex.forClasspath(configuration.getClasspath());

    @CallsUserCodeUnprotected
    public SpringFrameworkGenerator(
            MethodIdentifier method,
            Class<?> testClass,
            FuzzTestSession context,
            SpringFactories factories) {
        super(method, testClass, context, factories, context.getSpringProxy());
    }

    @Override
    protected final AssertionAdder createTestHelper() {
        return AssertionAddingGenerator.create(
                context,
                targetMethod.getRepresentativeMethod().getPackage());
    }

    @Override
    public final TestSource createGenerator(
            FuzzTestComponents components,
            TypeResolver diAttribute) {
        // The session's scenario for this attribute, if any; when none is found the generator
        // receives null rather than an empty Optional.
        Optional inUsed =
                context.findScenario(diAttribute);
        return FilteringScenarioGenerator.create(
                diAttribute, components, (MethodSolver) inUsed.orElse(null));
    }

    @Override
    public final String describe() {
        return "SFrX";
    }
}
