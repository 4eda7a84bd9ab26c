package com.zalviren.fuzztest.provider;

import com.zalviren.assumptions.AssumptionCollector;
import com.zalviren.cover.provider.GeneratedInput;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.synthesis.TestCandidates;
import com.zalviren.fuzztest.generation.AbstractCaseGenerator;
import com.zalviren.index.MethodIndex;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.expression.MethodCall;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.MethodInfo;
import com.zalviren.tir.expr.value.ValueExpression;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Generates cases for a mocked call.
 * <p>
 * For a call with a return value, the value is requested from the object provider under a name
 * derived from the called accessor, e.g. {@code x} for {@code getX}.
 */
public final class PropertyProvider extends AbstractCaseGenerator {

    /**
     * Create a new provider.
     *
     * @param context for this test scenario.
     * @param methodIndex to generate model references.
     * @param objectProvider to find suitable arguments.
     */
    public PropertyProvider(ClassLoaderTypes context, MethodIndex methodIndex, ResultMatcherSettings objectProvider) {
        super(context, methodIndex, objectProvider, 0);
    }

    /**
     * A non-void call whose value cannot be provided gets no cases. Otherwise the value cases come
     * first and the exception cases follow.
     */
    @Override
    public final List<GeneratedInput>
    generateInputs(ValueExpression mockedMethod, MethodInfo when, ProviderContext stepDefinition) {
        ArrayList cases = new ArrayList<>();
        List assumptions = AssumptionCollector.collect(when);
        // A void call needs no value, so its cases are generated without one.
        if (when.getReturnType().isVoid()) {
            generate(cases::add, mockedMethod, when, assumptions);
        } else {
            TypeFactory valueType = ModelAttributeNames.typeOf(when.getReturnType());
            int rank = stepDefinition.getMaxConstructionDepth();
            ExecutableInvocation called = stepDefinition.getInvocation();
            ProviderContext.Builder<ProviderContext> query = ProviderContext.builder(rank, called);
            // The mocked member is a method or constructor (a MethodInfo), never a field read.
            String accessorName = when.getName();
            // Derive a lower camel case property name from the accessor name.
            String name;
            // The prefix is dropped only when an upper case letter follows it, so getName gives
            // Name but getter stays. The right side of equals sees the new name, so an all-capital
            // result is lowercased whole: getX gives x and getURL gives url.
            if ((name = accessorName.replaceAll("^(is|get|has|find|set|with|to|read|write)(\\p{Upper}.*)", "$2"))
                    .equals(name.toUpperCase())) {
                name = name.toLowerCase();
            }
            String leadingCapitals;
            // A run of capitals before a capitalised word is lowercased, so URLPath gives urlPath.
            // Without a match replaceAll returns name unchanged and nothing is done.
            if (!(leadingCapitals = name.replaceAll("^(\\p{Upper}+)\\p{Upper}[^\\p{Upper}].*", "$1")).equals(name)) {
                name = leadingCapitals.toLowerCase() + name.substring(leadingCapitals.length());
            }
            String leadingCapital;
            // A single leading capital before a lower case letter is lowercased, so Name gives
            // name and getName ends as name.
            if (!(leadingCapital = name.replaceAll("^(\\p{Upper})[^\\p{Upper}].*", "$1")).equals(name)) {
                name = leadingCapital.toLowerCase() + name.substring(leadingCapital.length());
            }
            Optional seedResult;
            // This return skips the exception cases below as well.
            if (!(seedResult = config.provideObject(valueType, query.setFieldName(name).build()))
                    .isPresent()) {
                return Collections.emptyList();
            }
            generateFromSeed(cases::add,
                         mockedMethod,
                         when,
                         assumptions,
                         TestCandidates.toBody((ObjectProviderResult) seedResult.get()));
        }
        generateForExceptions(cases::add, mockedMethod, when, assumptions, stepDefinition);
        return cases;
    }
}
