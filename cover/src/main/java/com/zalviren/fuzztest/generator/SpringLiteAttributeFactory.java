/*
 * Creates the DI attribute for an invocation seen by a SpringLiteProxyGenerator. It configures a
 * new SpringContextBuilder from the generator's proxy and configuration and lets it build the
 * attribute for the invocation's target type.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;

import java.util.function.Predicate;

public final class SpringLiteAttributeFactory implements DiAttributeFactory {

    public SpringLiteAttributeFactory(final SpringLiteProxyGenerator generator) {
        this.generator = generator;
    }

    @Override
    public final TypeResolver createDiAttribute(final ExecutableInvocation invocation, final MockingDecider typeRules) {
        // Returns false for every method handed to the builder.
        final Predicate<TirMethod> mockingPredicate = (TirMethod method) -> false;
        final TirMethod method = invocation.getTargetType();
        // A new builder on each call, so settings never carry over between invocations.
        final SpringContextBuilder builder = new SpringContextBuilder(generator.proxy);
        // The integration-test flag, configuration classes and active profiles are read from the
        // configuration on each call.
        builder.useActualBeans = generator.configuration.isEnabled(Feature.SPRING_INTEGRATION_TESTS);
        builder.configurationClasses = generator.configuration.getSpringConfigurationClasses();
        builder.activeProfiles = generator.configuration.getActiveProfiles();
        return builder.createAttribute(invocation,
                method,
                mockingPredicate,
                generator.userClassLoader);
    }

    private final SpringLiteProxyGenerator generator;
}
