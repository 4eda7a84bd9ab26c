/*
 * Rule that answers for one fixed code template. It accepts a type only when it equals the raw or
 * base form of the template result's type, and it generates a fresh copy of that template. Both
 * forms are read once in the constructor, so the template's result must already carry a type.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.tir.model.type.node.ReferenceType;
import com.zalviren.cover.provider.context.ContextView;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.tir.CodeBlock;
import com.zalviren.tir.model.code.types.TypeDescriptor;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.utils.CodeBlocks;

import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * {@link Rule} that produces a copy of a fixed code template for the
 * types of the template's result.
 */
public class ImmediateTypeFactory extends Rule {

    private final CodeBlock template;
    private final TypeFactory type;
    private final TypeFactory secondaryType;

    static {
        LoggerFactory.getLogger(ImmediateTypeFactory.class);
    }

    ImmediateTypeFactory(
            ClassLoaderTypes classLoaderProvider,
            Predicate<ContextView> matcher,
            @Nullable Path sourcePath,
            String ruleName,
            CodeBlock template
    ) {
        super(classLoaderProvider, matcher, sourcePath, ruleName);
        this.template = template;

        // The type is read from the template's result once here; supportsType compares candidates
        // against these two forms and never looks at the template again.
        TypeFactory templateType = template.result().getType();
        this.type = templateType.rawType();
        this.secondaryType = templateType.baseType();
    }

    @Override
    protected final boolean supportsType(TypeFactory candidate) {
        // Only exact equality counts, with no assignability check, so a subtype or supertype of
        // the result type is rejected unless it equals one of the two stored forms.
        if (((Object) candidate).equals(type)
                || ((Object) candidate).equals(secondaryType)) {
            return true;
        }
        return false;
    }

    @Override
    protected final CodeBlock generate(final ReferenceType targetType, ContextView context) {
        // targetType and context are ignored; each call copies the same template with a fresh
        // Mapping, so one generated block shares no mapping state with another.
        return CodeBlocks.copy(
                template,
                classLoaderProvider,
                new CodeBlocks.Mapping(),
                false);
    }

    @Override
    public String toString() {
        // Only the raw form is printed, followed by the matcher and the template statements joined
        // with "; ".
        return String.format(
                "%s immediate type==%s && %s => %s",
                ruleName,
                type,
                matcher,
                template.statements().stream().map(Object::toString).collect(Collectors.joining("; ")));
    }
}
