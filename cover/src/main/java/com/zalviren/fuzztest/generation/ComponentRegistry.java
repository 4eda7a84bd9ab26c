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

    private final EmptyActions project;

    private final Configuration configuration;

    private final MethodIndex client;

    private final ClassLoaderTypes executionContext;

    @Nullable
    private ParameterSource strategy;

    @Nullable
    private ClassLookupRule rankSource;

    @Nullable
    private StaticFieldSeeds stringSource;

    @Nullable
    private NumericValuesProvider parameterSource;

    @Nullable
    private FilePathProvider valueSource;

    @Nullable
    private StringValueGenerator numberSource;

    @Nullable
    private PrimitiveBoundarySeeds typeSource;

    @Nullable
    private RemoteAiObjectProvider remoteAiSource;

    @Nullable
    private HttpHeaderGenerator objectSource;

    @Nullable
    private IdValueProvider collectionSource;

    @Nullable
    private StringSeeds fieldSource;

    /**
     * Only stores arguments and wraps the class loader. No component is built until its getter is
     * called.
     */
    @DoesNotCallUserCode
    public ComponentRegistry(EmptyActions project,
                             Configuration configuration,
                             MethodIndex client,
                             ClassLoader classLoader) {
        this.project = project;
        this.configuration = configuration;
        this.client = client;
        // One ClassLoaderTypes instance is shared by every component created here.
        this.executionContext = new ClassLoaderTypes(classLoader);
    }

    public final EmptyActions getProject() {
        return project;
    }

    public final ParameterSource getStrategy() {
        if (strategy == null) {
            strategy = new ParameterSource(4, executionContext);
        }
        return strategy;
    }

    public final ClassLookupRule getRankSource() {
        if (rankSource == null) {
            rankSource = new ClassLookupRule(
                client,
                executionContext,
                2,
                20);
        }
        return rankSource;
    }

    public final StaticFieldSeeds getStringSource() {
        if (stringSource == null) {
            stringSource = new StaticFieldSeeds(executionContext, 15);
        }
        return stringSource;
    }

    public final NumericValuesProvider getParameterSource() {
        if (parameterSource == null) {
            parameterSource = new NumericValuesProvider(4, executionContext);
        }
        return parameterSource;
    }

    public final FilePathProvider getValueSource() {
        if (valueSource == null) {
            valueSource = new FilePathProvider(
                4,
                executionContext);
        }
        return valueSource;
    }

    public final StringValueGenerator getNumberSource() {
        if (numberSource == null) {
            numberSource = new StringValueGenerator(executionContext, 13);
        }
        return numberSource;
    }

    public final PrimitiveBoundarySeeds getTypeSource() {
        if (typeSource == null) {
            typeSource = new PrimitiveBoundarySeeds(3, executionContext);
        }
        return typeSource;
    }

    public final RemoteAiObjectProvider getRemoteAiSource() {
        if (remoteAiSource == null) {
            // Settings are read only on the first successful call. Later changes to them do not
            // reach the cached provider.
            String endpointString = DiffblueEnvironmentVariable.DIFFBLUE_REMOTE_AI_URL.getValue();
            remoteAiSource = new RemoteAiObjectProvider(
                30,
                client,
                executionContext,
                configuration,
                AiModel.parse(DiffblueEnvironmentVariable.DIFFBLUE_REMOTE_AI_MODEL.getValue()),
                Optional.ofNullable(endpointString).map(URI::create).orElse(null),
                DiffblueEnvironmentVariable.DIFFBLUE_REMOTE_AI_DEPLOYMENT_NAME.getValue());
        }
        return remoteAiSource;
    }

    public final HttpHeaderGenerator getObjectSource() {
        if (objectSource == null) {
            objectSource = new HttpHeaderGenerator(executionContext, 13);
        }
        return objectSource;
    }

    public final IdValueProvider getCollectionSource() {
        if (collectionSource == null) {
            collectionSource = new IdValueProvider(
                20,
               executionContext);
        }
        return collectionSource;
    }

    public final StringSeeds getFieldSource() {
        if (fieldSource == null) {
            fieldSource = new StringSeeds(3, executionContext);
        }
        return fieldSource;
    }
}
