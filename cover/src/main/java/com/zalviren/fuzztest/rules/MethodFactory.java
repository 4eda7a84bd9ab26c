/*
 * Rule built around one invocation that must be static or a constructor of a non-abstract class,
 * which the constructor's assert checks when assertions are enabled. supportsType decides from the
 * invocation's return type, with the stored type standing in when that return type is a type
 * variable. generate never builds the invocation itself: it returns a copy of the optional
 * fallback block, or null when there is none. The invocation and type are exposed through getters,
 * and the rule reports order 60.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.tir.model.type.node.ReferenceType;
import com.zalviren.cover.provider.context.ContextView;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.tir.CodeBlock;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.code.types.TypeDescriptor;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.model.code.types.TypeVariable;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.utils.CodeBlocks;

import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * {@link Rule} to implement method invocation factory.
 */
public class MethodFactory extends Rule {

    private final ExecutableInvocation expression;
    private final TypeFactory type;

    @Nullable
    private final CodeBlock fallback;

    static {
        LoggerFactory.getLogger(MethodFactory.class);
    }

    protected MethodFactory(
            ClassLoaderTypes classLoaderProvider,
            TypeFactory type,
            Predicate<ContextView> matcher,
            @Nullable Path sourcePath,
            String ruleName,
            ExecutableInvocation expression,
            @Nullable CodeBlock fallback
    ) {
        super(classLoaderProvider, matcher, sourcePath, ruleName);
        this.type = type;
        this.expression = expression;
        this.fallback = fallback;

        // This check runs only when assertions are enabled; without them, any invocation is
        // accepted.
        assert expression.isStatic()
                || (expression.isConstructor() && !ModelAttributeNames.isAbstract(expression.getDeclaringType()))
                : expression + " is expected to be static or a constructor of a non-abstract class";
    }

    @Override
    protected final boolean supportsType(TypeFactory candidate) {
        // Three ways to match. First, the return type and candidate are assignable in the first
        // direction, with Object excluded as a candidate. Second, they are assignable in the
        // reverse direction, with no exclusion. Third, when the return type is a type variable,
        // the stored type is tested in place of it, again excluding Object.
        return (ModelAttributeNames.isAssignable(expression.getReturnType(), candidate)
                && !ModelAttributeNames.OBJECT.equals(candidate))
                || ModelAttributeNames.isAssignable(candidate, expression.getReturnType())
                || (expression.getReturnType() instanceof TypeVariable
                && ModelAttributeNames.isAssignable(this.type, candidate)
                && !ModelAttributeNames.OBJECT.equals(candidate));
    }

    public final ExecutableInvocation getExpression() {
        return expression;
    }

    public final TypeFactory getType() {
        return type;
    }

    @Override
    @Nullable
    protected final CodeBlock generate(final ReferenceType targetType, ContextView context) {
        // Without a fallback the caller gets null. With one, each call copies it with a fresh
        // Mapping, ignoring targetType and context.
        if (fallback == null) {
            return null;
        }
        return CodeBlocks.copy(
                fallback,
                classLoaderProvider,
                new CodeBlocks.Mapping(),
                false
        );
    }

    @Override
    protected final int getOrder() {
        // The method is final, so every subclass reports this same order value.
        return 60;
    }

    @Override
    public String toString() {
        // Prints the stored type rather than the invocation's return type, then the fallback
        // statements joined with "; ".
        return String.format(
                "%s factory type==%s && %s => %s",
                ruleName,
                type,
                matcher,
                fallback.statements().stream().map(Object::toString).collect(Collectors.joining("; "))
        );
    }
}
