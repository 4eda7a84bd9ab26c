/*
 * Builds fuzz scenarios for a Spring target through AbstractSpringScenario, with the Spring proxy
 * given by whoever constructs it rather than taken from the session. Each createGenerator call
 * looks up the session's solver for the given DI attribute and hands the attribute, components and
 * solver to a new FilteringScenarioGenerator.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.generator.core.FilteringScenarioGenerator;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;
import com.zalviren.tir.TypeResolver;

/**
 * Spring-framework-specific generator.
 */
@CallsUserCodeProtected
public final class SpringFrameworkNxGenerator
        extends AbstractSpringScenario {

    /**
     * The proxy is supplied by the caller rather than read from the context.
     */
    @CallsUserCodeUnprotected
    public SpringFrameworkNxGenerator(
            MethodIdentifier method,
            Class<?> testClass,
            FuzzTestSession context,
            SpringFactories springFactories,
            SpringProxy proxy) {
        // The proxy is forwarded to the superclass without a null check.
        super(method, testClass, context, springFactories, proxy);
    }

    @Override
    public final TestSource createGenerator(
            FuzzTestComponents components,
            TypeResolver diAttribute) {
        // When the session finds no solver for this attribute, null is passed on.
        return FilteringScenarioGenerator.create(
                diAttribute, components, context.findScenario(diAttribute).orElse(null));
    }

    /**
     * This tag differs from SpringFrameworkGenerator's SFrX tag.
     */
    @Override
    public final String describe() {
        // Short tag that identifies this generator.
        return "SFrNX";
    }
}
