/*
 * Creates the DI attribute for an invocation seen by a SpringReactiveGenerator. The generator's
 * shared Spring context builder makes a test attribute for the implementation type, or for the
 * invocation's target type when that is null. The result is then turned into a WebFlux test
 * configuration whose WebTestClient calls resolve types through the user class loader.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.di.spring.MockPredicates;
import com.zalviren.cover.spring.lite.TestMethodInfo;
import com.zalviren.fuzztest.mockmvc.request.WebfluxTestBuilder;
import com.zalviren.fuzztest.spring.replay.WebTestClientCalls;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;

import java.util.Collections;
import java.util.Optional;
import java.util.function.Predicate;

public final class SpringReactiveAttributeFactory implements DiAttributeFactory {

    public SpringReactiveAttributeFactory(final SpringReactiveGenerator generator) {
        this.generator = generator;
    }

    @Override
    public final TypeResolver createDiAttribute(final ExecutableInvocation invocation, final MockingDecider typeRules) {
        // orElseGet reads the invocation's target type only when the implementation type is null.
        final TirMethod method = Optional.ofNullable(generator.getImplementationType())
                .orElseGet(invocation::getTargetType);
        // With actual beans, the predicate is built from the configured mock prefixes and an empty
        // first list; otherwise it follows the invocation's mocking rules. The builder's result
        // must be a TestMethodInfo for the cast below.
        final Predicate<TirMethod> doNotMockPredicate = generator.springAttribute.useActualBeans
                ? MockPredicates.fromPrefixes(
                Collections.emptyList(),
                generator.configuration.getMockPrefixes())
                : MockPredicates.fromRules(typeRules);
        // The WebFlux test configuration, whose context gives the component tests their controller
        // and the controller tests their WebTestClient.
        return WebfluxTestBuilder.applyWebfluxKind((TestMethodInfo) generator.springAttribute.createAttribute(
                invocation,
                method,
                doNotMockPredicate,
                generator.userClassLoader), new WebTestClientCalls(new ClassLoaderTypes(generator.userClassLoader)));
    }

    private final SpringReactiveGenerator generator;
}
