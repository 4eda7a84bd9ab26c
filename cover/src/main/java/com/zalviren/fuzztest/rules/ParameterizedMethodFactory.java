/*
 * MethodFactory variant created with no fallback block, so its inherited generate always returns
 * null; only the invocation, the stored type and the matcher describe it.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.cover.provider.context.ContextView;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.model.loading.ClassLoaderTypes;

import java.nio.file.Path;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Rule that creates an object through a factory method with parameters.
 */
public final class ParameterizedMethodFactory extends MethodFactory {

    public ParameterizedMethodFactory(
            ClassLoaderTypes classLoaderProvider,
            TypeFactory type,
            Predicate<ContextView> matcher,
            @Nullable Path sourcePath,
            String ruleName,
            ExecutableInvocation expression
    ) {
        // Passing null as the fallback is what makes the inherited generate return null.
        super(classLoaderProvider, type, matcher, sourcePath, ruleName, expression, null);
    }

    @Override
    public final String toString() {
        // Prints only the name, type and matcher, since there are no fallback statements to list.
        return String.format(
                "%s factory with parameters type==%s && %s",
                ruleName,
                getType(),
                matcher
        );
    }
}
