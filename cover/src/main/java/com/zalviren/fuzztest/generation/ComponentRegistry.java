/*
 * Builds generation components lazily from four pieces of state fixed at construction: the
 * project, the configuration, the method index and a ClassLoaderTypes wrapping the given class
 * loader. Each getter checks its nullable field, builds the component from fixed numeric arguments
 * and the shared types, and caches it. Getters never call one another, so they can be called in
 * any order. Only the remote AI getter reads environment variables and the configuration.
 */
package com.zalviren.fuzztest.generation;

import com.zalviren.index.MethodIndex;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.remote_ai.client.AiModel;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.cover.utils.DiffblueEnvironmentVariable;
import com.zalviren.fuzztest.engine.EmptyActions;
import com.zalviren.fuzztest.rules.ParameterSource;
import com.zalviren.fuzztest.rules.FilePathProvider;
import com.zalviren.fuzztest.rules.NumericValuesProvider;
import com.zalviren.fuzztest.rules.reflect.ClassLookupRule;
import com.zalviren.fuzztest.provider.PrimitiveBoundarySeeds;
import com.zalviren.fuzztest.provider.StringSeeds;
import com.zalviren.fuzztest.staticfields.StaticFieldSeeds;
import com.zalviren.fuzztest.generators.values.HttpHeaderGenerator;
import com.zalviren.fuzztest.generators.values.StringValueGenerator;
import com.zalviren.fuzztest.remoteai.RemoteAiObjectProvider;
import com.zalviren.fuzztest.idprovider.IdValueProvider;
import com.zalviren.tir.model.loading.ClassLoaderTypes;

import java.net.URI;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Holds shared generation components. Each getter builds its component on first call and returns
 * that same instance afterwards.
 */
public final class ComponentRegistry {

    /**
     * Handed back unchanged by getProject and never passed to any component built here.
     */
    private final EmptyActions project;

    /**
     * Read only by getRemoteAiSource.
     */
    private final Configuration configuration;

    /**
     * Passed only to the class lookup rule and the remote AI provider.
     */
    private final MethodIndex methodIndex;

    private final ClassLoaderTypes types;

    /**
     * This field and each nullable field below stays null until its getter first runs. Null means
     * not built yet, and once set a field is never reassigned by the code here.
     */
    @Nullable
    private ParameterSource parameterSource;

    @Nullable
    private ClassLookupRule classLookupRule;

    @Nullable
    private StaticFieldSeeds staticFieldSeeds;

    @Nullable
    private NumericValuesProvider numericValuesProvider;

    @Nullable
    private FilePathProvider filePathProvider;

    @Nullable
    private StringValueGenerator stringValueGenerator;

    @Nullable
    private PrimitiveBoundarySeeds primitiveBoundarySeeds;

    @Nullable
    private RemoteAiObjectProvider remoteAiSource;

    @Nullable
    private HttpHeaderGenerator httpHeaderGenerator;

    @Nullable
    private IdValueProvider idValueProvider;

    @Nullable
    private StringSeeds stringSeeds;

    /**
     * Only stores arguments and wraps the class loader. No component is built until its getter is
     * called.
     */
    @DoesNotCallUserCode
    public ComponentRegistry(EmptyActions project,
                             Configuration configuration,
                             MethodIndex methodIndex,
                             ClassLoader classLoader) {
        this.project = project;
        this.configuration = configuration;
        this.methodIndex = methodIndex;
        // One ClassLoaderTypes instance is shared by every component created here.
        this.types = new ClassLoaderTypes(classLoader);
    }

    public final EmptyActions getProject() {
        return project;
    }

    public final ParameterSource getParameterSource() {
        if (parameterSource == null) {
            parameterSource = new ParameterSource(4, types);
        }
        return parameterSource;
    }

    /**
     * Besides the shared types, this component also receives the method index, with two fixed
     * numbers after it.
     */
    public final ClassLookupRule getClassLookupRule() {
        if (classLookupRule == null) {
            classLookupRule = new ClassLookupRule(
                methodIndex,
                types,
                2,
                20);
        }
        return classLookupRule;
    }

    public final StaticFieldSeeds getStaticFieldSeeds() {
        if (staticFieldSeeds == null) {
            staticFieldSeeds = new StaticFieldSeeds(types, 15);
        }
        return staticFieldSeeds;
    }

    public final NumericValuesProvider getNumericValuesProvider() {
        if (numericValuesProvider == null) {
            numericValuesProvider = new NumericValuesProvider(4, types);
        }
        return numericValuesProvider;
    }

    public final FilePathProvider getFilePathProvider() {
        if (filePathProvider == null) {
            filePathProvider = new FilePathProvider(
                4,
                types);
        }
        return filePathProvider;
    }

    public final StringValueGenerator getStringValueGenerator() {
        if (stringValueGenerator == null) {
            // Here types comes before the number, while ParameterSource, NumericValuesProvider and
            // others take the number first. Check each constructor's order before changing an
            // argument.
            stringValueGenerator = new StringValueGenerator(types, 13);
        }
        return stringValueGenerator;
    }

    public final PrimitiveBoundarySeeds getPrimitiveBoundarySeeds() {
        if (primitiveBoundarySeeds == null) {
            primitiveBoundarySeeds = new PrimitiveBoundarySeeds(3, types);
        }
        return primitiveBoundarySeeds;
    }

    public final RemoteAiObjectProvider getRemoteAiSource() {
        if (remoteAiSource == null) {
            // Settings are read only on the first successful call. Later changes to them do not
            // reach the cached provider.
            String endpointString = DiffblueEnvironmentVariable.DIFFBLUE_REMOTE_AI_URL.getValue();
            // If the URL variable's getValue returns null, Optional turns it into a null endpoint
            // instead of calling URI.create. A malformed URL makes URI.create throw
            // IllegalArgumentException. The field then stays null, so the next call reads the
            // environment again.
            remoteAiSource = new RemoteAiObjectProvider(
                30,
                methodIndex,
                types,
                configuration,
                AiModel.parse(DiffblueEnvironmentVariable.DIFFBLUE_REMOTE_AI_MODEL.getValue()),
                Optional.ofNullable(endpointString).map(URI::create).orElse(null),
                DiffblueEnvironmentVariable.DIFFBLUE_REMOTE_AI_DEPLOYMENT_NAME.getValue());
        }
        return remoteAiSource;
    }

    public final HttpHeaderGenerator getHttpHeaderGenerator() {
        if (httpHeaderGenerator == null) {
            httpHeaderGenerator = new HttpHeaderGenerator(types, 13);
        }
        return httpHeaderGenerator;
    }

    public final IdValueProvider getIdValueProvider() {
        if (idValueProvider == null) {
            // This is the same number-then-types order as the other providers. It has the largest
            // fixed first argument of the providers built here apart from the remote AI one.
            idValueProvider = new IdValueProvider(
                20,
               types);
        }
        return idValueProvider;
    }

    public final StringSeeds getStringSeeds() {
        if (stringSeeds == null) {
            // Same argument order as PrimitiveBoundarySeeds, with the same fixed value of 3.
            stringSeeds = new StringSeeds(3, types);
        }
        return stringSeeds;
    }
}
