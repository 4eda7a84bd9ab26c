/*
 * Creates the dependency-injection attribute for an invocation seen by a
 * SpringFrameworkNxGenerator. The component model comes from the generator's implementation type,
 * or from the invocation's target type when that is null, together with the generator's Spring
 * factories.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.di.spring.SpringComponentModel;
import com.zalviren.cover.di.spring.SpringFrameworkAttribute;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TirType;

import java.util.function.Predicate;

public final class SpringFrameworkNxAttributeFactory implements DiAttributeFactory {

    public SpringFrameworkNxAttributeFactory(final SpringFrameworkNxGenerator generator) {
        this.generator = generator;
    }

    @Override
    public final TypeResolver createDiAttribute(final ExecutableInvocation invocation, final MockingDecider typeRules) {
        // The generator's implementation type wins; the invocation's target type is used only when
        // the generator has none.
        final TirMethod method = generator.getImplementationType() != null ? generator.getImplementationType() : invocation.getTargetType();
        // The predicate asks the mocking rules about each class a declaring type matches, passing
        // true as the second argument exactly when the SPRING_INTEGRATION_TESTS feature is
        // disabled.
        return SpringFrameworkAttribute.create(
                SpringComponentModel.of(((TirType) method).getTypeDescriptor(), generator.springFactories),
                (Predicate<TirType>) declaringType ->
                        declaringType.matches((Predicate<Class>) clazz ->
                                typeRules.shouldMock(clazz, !generator.configuration.isEnabled(Feature.SPRING_INTEGRATION_TESTS))));
    }

    private final SpringFrameworkNxGenerator generator;
}
