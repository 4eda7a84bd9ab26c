/*
 * Collects the inputs a fuzzing run needs and turns them, in build(), into a CandidateRanker with
 * a fixed list of value providers registered on it. Each setter stores one input and nulls the
 * cached components constructed from that input, so only those get rebuilt. build() itself nulls
 * every component that takes the ranker, because each call makes a new ranker. Providers that come
 * ready-made from the ComponentRegistry are fetched anew on each build and are not held here.
 * Setters return this for chaining, and the inputs that build() asserts or unboxes must be set
 * before it is called.
 */
package com.zalviren.fuzztest.engine;

import com.zalviren.index.MethodIndex;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.provider.CallProvider;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.provider.TypeProvider;
import com.zalviren.fuzztest.functional.FunctionalInterfaceTests;
import com.zalviren.fuzztest.generation.CandidateRanker;
import com.zalviren.fuzztest.generation.ComponentRegistry;
import com.zalviren.fuzztest.generation.CompositeProvider;
import com.zalviren.fuzztest.generation.RankCounter;
import com.zalviren.fuzztest.generation.SortedLimitedProvider;
import com.zalviren.fuzztest.argseeds.NotNullArgumentSeeds;
import com.zalviren.fuzztest.candidates.BuilderMethodStrategy;
import com.zalviren.fuzztest.candidates.ConstructorStrategy;
import com.zalviren.fuzztest.candidates.ConsumerMockStrategy;
import com.zalviren.fuzztest.candidates.FieldSetterStrategy;
import com.zalviren.fuzztest.candidates.ProducerMockStrategy;
import com.zalviren.fuzztest.collections.IterableCandidateGenerator;
import com.zalviren.fuzztest.generators.values.ObjectFieldGenerator;
import com.zalviren.fuzztest.provider.ReflectiveProvider;
import com.zalviren.fuzztest.rules.RuleBasedGenerator;
import com.zalviren.fuzztest.seeding.SeedGenerator;
import com.zalviren.fuzztest.strategies.values.ArgumentProbeBuilder;
import com.zalviren.fuzztest.values.RecordedValueCandidates;
import com.zalviren.fuzztest.values.RecordedValuesStore;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.types.generics.InstantiateTypeParameters;

import java.util.function.Predicate;

/**
 * Builds and caches the generation components; each setter discards the cached components that
 * depend on the changed input.
 */
public class FuzzerBuilder {
  /**
   * Read only in build(): the message formatter goes to seedGenerator and the working directory
   * goes to ruleBasedGenerator.
   */
  private final Configuration configuration;
  /**
   * Supplies the prebuilt providers that build() registers next to the cached ones, asked for
   * again on every build.
   */
  private final ComponentRegistry componentFactory;
  private final EmptyActions componentDefaults;

  /**
   * Every cached component and the ranker itself are constructed with this value.
   */
  private ClassLoaderTypes typeFactory;
  private TypeProvider implTypeProvider;
  private MethodIndex userCodeInformation;
  private InstantiateTypeParameters instantiateTypeParameters;
  private CallProvider callProvider;
  /**
   * Only reflectiveProvider takes this counter.
   */
  private RankCounter distinctObjectSequence;
  private RecordedValuesStore recordedValues;
  private Predicate<TirMethod> classFilter;
  private Predicate<TirMethod> methodFilter;
  private MockingDecider mockingDecider;
  private String targetPackage;
  private Boolean createMocksWhenFuzzing;
  /**
   * Unboxed on every build() call without a null check, so a null value throws
   * NullPointerException there. It only decides whether the remote source is registered, so its
   * setter clears nothing.
   */
  private Boolean recordInputs;
  /**
   * Declared among the inputs, but build() constructs it with the ranker, so it is replaced on
   * every call like the other ranker-based components.
   */
  private FunctionalInterfaceTests functionalInterfaceTests;

  /**
   * These are the cached components. A null entry is rebuilt on the next build(); any other entry
   * is reused as is, except those built with the ranker, which build() rebuilds on every call.
   */
  private SeedGenerator seedGenerator;
  private ObjectFieldGenerator objectFieldGenerator;
  private RecordedValueCandidates recordedValueCandidates;
  private NotNullArgumentSeeds notNullArgumentSeeds;
  private BuilderMethodStrategy builderMethodStrategy;
  private RuleBasedGenerator ruleBasedGenerator;
  private ConstructorStrategy constructorStrategy;
  private FieldSetterStrategy fieldSetterStrategy;
  private ProducerMockStrategy producerMockStrategy;
  private ConsumerMockStrategy consumerMockStrategy;
  private ArgumentProbeBuilder argumentProbeBuilder;
  private IterableCandidateGenerator iterableCandidateGenerator;
  private ReflectiveProvider reflectiveProvider;

  /**
   * Only stores its arguments and asks componentFactory for its project; no component is built
   * until build().
   */
  public FuzzerBuilder(
      final Configuration configuration, final ComponentRegistry componentFactory) {
    this.configuration = configuration;
    this.componentFactory = componentFactory;
    this.componentDefaults = componentFactory.getProject();
  }

  /**
   * Clears every cached component, including functionalInterfaceTests, since each of them is
   * constructed with the type factory.
   */
  public final FuzzerBuilder setTypeFactory(final ClassLoaderTypes typeFactory) {
    this.typeFactory = typeFactory;
    this.seedGenerator = null;
    this.objectFieldGenerator = null;
    this.recordedValueCandidates = null;
    this.notNullArgumentSeeds = null;
    this.builderMethodStrategy = null;
    this.ruleBasedGenerator = null;
    this.functionalInterfaceTests = null;
    this.constructorStrategy = null;
    this.fieldSetterStrategy = null;
    this.producerMockStrategy = null;
    this.consumerMockStrategy = null;
    this.argumentProbeBuilder = null;
    this.iterableCandidateGenerator = null;
    this.reflectiveProvider = null;
    return this;
  }

  /**
   * Clears seedGenerator, which is built with this value, and argumentProbeBuilder.
   */
  public final FuzzerBuilder setInstantiateTypeParameters(
      final InstantiateTypeParameters instantiateTypeParameters) {
    this.instantiateTypeParameters = instantiateTypeParameters;
    this.seedGenerator = null;
    this.argumentProbeBuilder = null;
    return this;
  }

  /**
   * recordedValueCandidates is the only component built from the store, so it is the only one
   * cleared.
   */
  public final FuzzerBuilder setRecordedValues(final RecordedValuesStore storage) {
    this.recordedValues = storage;
    this.recordedValueCandidates = null;
    return this;
  }

  /**
   * Clears the components built with userCodeInformation. ruleBasedGenerator,
   * recordedValueCandidates, notNullArgumentSeeds and iterableCandidateGenerator do not take it
   * and stay cached.
   */
  public final FuzzerBuilder setUserCodeInformation(final MethodIndex userCodeInformation) {
    this.userCodeInformation = userCodeInformation;
    this.seedGenerator = null;
    this.objectFieldGenerator = null;
    this.builderMethodStrategy = null;
    this.functionalInterfaceTests = null;
    this.constructorStrategy = null;
    this.fieldSetterStrategy = null;
    this.producerMockStrategy = null;
    this.consumerMockStrategy = null;
    this.argumentProbeBuilder = null;
    this.reflectiveProvider = null;
    return this;
  }

  /**
   * Both filters feed only objectFieldGenerator, which is built only while classFilter is non-null.
   */
  public final FuzzerBuilder setClassFilter(final Predicate<TirMethod> classFilter) {
    this.classFilter = classFilter;
    this.objectFieldGenerator = null;
    return this;
  }

  public final FuzzerBuilder setMethodFilter(final Predicate<TirMethod> methodFilter) {
    this.methodFilter = methodFilter;
    this.objectFieldGenerator = null;
    return this;
  }

  /**
   * Clears exactly the components whose constructors take the decider: notNullArgumentSeeds, the
   * five call strategies and reflectiveProvider.
   */
  public final FuzzerBuilder setMockingDecider(final MockingDecider mockingDecider) {
    this.mockingDecider = mockingDecider;
    this.notNullArgumentSeeds = null;
    this.builderMethodStrategy = null;
    this.constructorStrategy = null;
    this.fieldSetterStrategy = null;
    this.producerMockStrategy = null;
    this.consumerMockStrategy = null;
    this.reflectiveProvider = null;
    return this;
  }

  /**
   * Clears the five strategies and reflectiveProvider, the only components constructed with the
   * package name.
   */
  public final FuzzerBuilder setTargetPackage(final String targetPackage) {
    this.targetPackage = targetPackage;
    this.builderMethodStrategy = null;
    this.constructorStrategy = null;
    this.fieldSetterStrategy = null;
    this.producerMockStrategy = null;
    this.consumerMockStrategy = null;
    this.reflectiveProvider = null;
    return this;
  }

  /**
   * Accepts a SortedLimitedProvider but stores it as a TypeProvider. Only reflectiveProvider is
   * built with it.
   */
  public final FuzzerBuilder setImplTypeProvider(final SortedLimitedProvider implTypeProvider) {
    this.implTypeProvider = implTypeProvider;
    this.reflectiveProvider = null;
    return this;
  }

  /**
   * The flag only picks notNullArgumentSeeds' first constructor argument, so that is the one
   * component cleared.
   */
  public final FuzzerBuilder setCreateMocksWhenFuzzing(final Boolean createMocksWhenFuzzing) {
    this.createMocksWhenFuzzing = createMocksWhenFuzzing;
    this.notNullArgumentSeeds = null;
    return this;
  }

  /**
   * Accepts a CompositeProvider but stores it as a CallProvider. Caches that do not take it, such
   * as recordedValueCandidates and notNullArgumentSeeds, are kept.
   */
  public final FuzzerBuilder setCallProvider(final CompositeProvider callProvider) {
    this.callProvider = callProvider;
    this.seedGenerator = null;
    this.builderMethodStrategy = null;
    this.ruleBasedGenerator = null;
    this.constructorStrategy = null;
    this.fieldSetterStrategy = null;
    this.producerMockStrategy = null;
    this.consumerMockStrategy = null;
    this.reflectiveProvider = null;
    return this;
  }

  /**
   * reflectiveProvider is the only consumer, so it is the only cache cleared.
   */
  public final FuzzerBuilder setDistinctObjectSequence(final RankCounter distinctObjectSequence) {
    this.distinctObjectSequence = distinctObjectSequence;
    this.reflectiveProvider = null;
    return this;
  }

  /**
   * Nothing is cleared because build() reads the flag directly when it registers providers.
   */
  public final FuzzerBuilder setRecordInputs(final Boolean recordInputs) {
    this.recordInputs = recordInputs;
    return this;
  }

  /**
   * A new ranker is created on every call. Only the cached components that do not take the ranker
   * carry over between calls.
   */
  public final ResultMatcherSettings build() {
    // The ranker is constructed from typeFactory before the asserts below check that value.
    final CandidateRanker ranker = new CandidateRanker(this.typeFactory, 20);
    // These six components are constructed with the ranker, so instances left from an earlier call
    // would hold that call's ranker. Nulling them forces a rebuild against the new one.
    this.objectFieldGenerator = null;
    this.builderMethodStrategy = null;
    this.functionalInterfaceTests = null;
    this.argumentProbeBuilder = null;
    this.iterableCandidateGenerator = null;
    this.reflectiveProvider = null;
    // These asserts run only when the JVM has assertions enabled. Without that, a missing input
    // reaches the constructors below as null.
    assert this.userCodeInformation != null : "userCodeInformation wasn't provided";
    assert this.typeFactory != null : "typeFactory wasn't provided";
    assert this.callProvider != null : "callProvider wasn't provided";
    assert this.instantiateTypeParameters != null : "instantiateTypeParameters wasn't provided";
    // seedGenerator does not take the ranker, so it survives between builds until setTypeFactory,
    // setUserCodeInformation, setCallProvider or setInstantiateTypeParameters clears it.
    if (this.seedGenerator == null) {
      this.seedGenerator =
          new SeedGenerator(
              this.configuration.getMessageFormatter(),
              this.userCodeInformation,
              this.typeFactory,
              this.callProvider,
              this.instantiateTypeParameters,
              13);
    }

    // objectFieldGenerator was nulled at the top, so this reduces to classFilter != null. A null
    // methodFilter is passed through as it is.
    if (this.classFilter != null && this.objectFieldGenerator == null) {
      this.objectFieldGenerator =
          new ObjectFieldGenerator(
              this.classFilter,
              this.methodFilter,
              this.typeFactory,
              13,
              ranker,
              this.userCodeInformation);
    }

    assert recordedValues != null : "recordedValuesStorage wasn't provided";
    // Kept across builds; only setRecordedValues and setTypeFactory clear it.
    if (this.recordedValueCandidates == null) {
      this.recordedValueCandidates =
          new RecordedValueCandidates(this.recordedValues, this.typeFactory, 8);
    }

    assert this.mockingDecider != null : "mockingDecider wasn't provided";
    if (this.notNullArgumentSeeds == null) {
      // A null flag throws NullPointerException on unboxing here. The assert on this flag further
      // down runs only when reflectiveProvider is rebuilt.
      if (this.createMocksWhenFuzzing) {
        this.notNullArgumentSeeds =
            new NotNullArgumentSeeds(1, this.typeFactory, this.mockingDecider);
      } else {
        this.notNullArgumentSeeds =
            new NotNullArgumentSeeds(6, this.typeFactory, this.mockingDecider);
      }
    }

    assert this.targetPackage != null : "targetPackage wasn't provided";
    // This is always null here after the reset at the top, so this strategy is rebuilt with the
    // current ranker on every call.
    if (builderMethodStrategy == null) {
      builderMethodStrategy =
          new BuilderMethodStrategy(
              3,
              userCodeInformation,
              typeFactory,
              mockingDecider,
              callProvider,
              ranker,
              targetPackage);
    }

    // Cached across builds, so the configuration's working directory is read only when
    // setTypeFactory or setCallProvider has cleared this generator.
    if (this.ruleBasedGenerator == null) {
      this.ruleBasedGenerator =
          new RuleBasedGenerator(
              this.configuration.getWorkingDirectory(),
              this.typeFactory,
              10,
              this.callProvider);
    }

    // Always rebuilt, because it was nulled at the top and takes the ranker.
    if (this.functionalInterfaceTests == null) {
      this.functionalInterfaceTests =
          new FunctionalInterfaceTests(this.userCodeInformation, this.typeFactory, ranker);
    }

    // The four strategies from here take neither the ranker nor the filters. They stay cached
    // until the type factory, user-code index, decider, package or call provider changes.
    if (this.constructorStrategy == null) {
      this.constructorStrategy =
          new ConstructorStrategy(
              3,
              this.userCodeInformation,
              this.typeFactory,
              this.mockingDecider,
              this.callProvider,
              this.targetPackage);
    }

    if (this.fieldSetterStrategy == null) {
      this.fieldSetterStrategy =
          new FieldSetterStrategy(
              3,
              this.userCodeInformation,
              this.typeFactory,
              this.mockingDecider,
              this.callProvider,
              this.targetPackage);
    }

    if (this.producerMockStrategy == null) {
      this.producerMockStrategy =
          new ProducerMockStrategy(
              3,
              this.userCodeInformation,
              this.typeFactory,
              this.mockingDecider,
              this.callProvider,
              this.targetPackage);
    }

    if (this.consumerMockStrategy == null) {
      this.consumerMockStrategy =
          new ConsumerMockStrategy(
              3,
              this.userCodeInformation,
              this.typeFactory,
              this.mockingDecider,
              this.callProvider,
              this.targetPackage);
    }

    if (this.argumentProbeBuilder == null) {
      this.argumentProbeBuilder =
          new ArgumentProbeBuilder(this.typeFactory, ranker, this.userCodeInformation, 1);
    }

    if (this.iterableCandidateGenerator == null) {
      this.iterableCandidateGenerator =
          new IterableCandidateGenerator(100, ranker, this.typeFactory);
    }

    if (this.reflectiveProvider == null) {
      // These asserts run only while reflectiveProvider is being rebuilt; a cached instance skips
      // them.
      assert this.createMocksWhenFuzzing != null : "createMockInputObjectsWhenFuzzing wasn't set";
      assert this.distinctObjectSequence != null : "distinctObjectSequence wasn't provided";
      assert this.implTypeProvider != null : "implTypeProvider wasn't provided";
      // reflectiveProvider was nulled at the top of build(), so this branch and its asserts are
      // taken on each call.
      this.reflectiveProvider =
          new ReflectiveProvider(
              3,
              this.typeFactory,
              this.targetPackage,
              this.userCodeInformation,
              this.mockingDecider,
              this.callProvider,
              this.implTypeProvider,
              ranker,
              this.distinctObjectSequence);
    }

    // The remote source is registered ahead of every other provider, and only when the flag is
    // true.
    if (recordInputs) {
      ranker.addPrimaryProvider(this.componentFactory.getRemoteAiSource());
    }
    // From here the registration order is fixed; besides the remote source above, only the three
    // classFilter providers below are conditional.
    ranker.addPrimaryProvider(this.componentFactory.getIdValueProvider());
    ranker.addPrimaryProvider(seedGenerator);
    // This is the same condition as the objectFieldGenerator build above, so objectFieldGenerator
    // is non-null here.
    if (classFilter != null) {
      ranker.addPrimaryProvider(this.objectFieldGenerator);
      ranker.addPrimaryProvider(this.componentFactory.getHttpHeaderGenerator());
      ranker.addPrimaryProvider(this.componentFactory.getParameterSource());
    }

    ranker.addPrimaryProvider(ruleBasedGenerator);
    ranker.addPrimaryProvider(recordedValueCandidates);

    ranker.addPrimaryProvider(this.componentFactory.getStaticFieldSeeds());
    ranker.addPrimaryProvider(this.notNullArgumentSeeds);

    ranker.addPrimaryProvider(componentFactory.getClassLookupRule());
    ranker.addPrimaryProvider(componentFactory.getFilePathProvider());
    ranker.addPrimaryProvider(componentFactory.getPrimitiveBoundarySeeds());
    ranker.addPrimaryProvider(componentFactory.getStringSeeds());

    // Of these six, builderMethodStrategy and argumentProbeBuilder were constructed with this same
    // ranker they are now registered on.
    ranker.addPrimaryProvider(builderMethodStrategy);
    ranker.addPrimaryProvider(constructorStrategy);
    ranker.addPrimaryProvider(fieldSetterStrategy);
    ranker.addPrimaryProvider(producerMockStrategy);
    ranker.addPrimaryProvider(consumerMockStrategy);
    ranker.addPrimaryProvider(argumentProbeBuilder);

    ranker.addPrimaryProvider(componentFactory.getNumericValuesProvider());
    ranker.addPrimaryProvider(componentFactory.getStringValueGenerator());
    ranker.addPrimaryProvider(iterableCandidateGenerator);

    // reflectiveProvider and functionalInterfaceTests also hold this ranker and are registered
    // last.
    ranker.addPrimaryProvider(reflectiveProvider);
    ranker.addPrimaryProvider(functionalInterfaceTests);
    // The ranker is returned as the ResultMatcherSettings, so each build() yields a new object,
    // and a previous result keeps the providers registered on it.
    return ranker;
  }
}
