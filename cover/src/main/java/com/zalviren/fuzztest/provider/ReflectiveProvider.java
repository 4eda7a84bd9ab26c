package com.zalviren.fuzztest.provider;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.limitation.LimitationMessage;
import com.zalviren.cover.message.limitation.NoSuitableConstructorMessage;
import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.CallProvider;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.provider.TypeProvider;
import com.zalviren.fuzztest.generation.RankCounter;
import com.zalviren.fuzztest.generation.RankedMethod;
import com.zalviren.fuzztest.candidates.ExecutableCandidateFinder;
import com.zalviren.fuzztest.candidates.SubtypeIndex;
import com.zalviren.fuzztest.mocking.TermFactory;
import com.zalviren.fuzztest.mocking.TypeChecks;
import com.zalviren.fuzztest.selection.MethodSelector;
import com.zalviren.index.MethodIndex;
import com.zalviren.tir.term.core.Term;
import com.zalviren.tir.TermBuilder;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.expr.CallExpression;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.code.mocks.MockExpression;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.ExpressionFactory;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ArrayType;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.type.node.ReferenceType;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.utils.TermCloner;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;

/**
 * If allowed, this calls program constructors and factory methods to supply objects for
 * non-primitive types, or mocks them where the mocking decider asks for it.
 *
 * <p> We use {@link ExecutableCandidateFinder} to find parameterless constructors and factory
 * methods for the type being generated.
 *
 * <p> We also use {@link SubtypeIndex} to find implementations of abstract types and generate
 * objects of those.
 */
public class ReflectiveProvider extends AbstractValueProvider<ProviderContext> {

    /**
     * This class's logger
     */
    private final Logger logger = LoggerFactory.getLogger(ReflectiveProvider.class);

    /**
     * Call provider used for Optional values and for objects filled field by field.
     */
    @Nullable
    private final CallProvider delegate;

    /**
     * Type provider used when filling fields.
     */
    @Nullable
    private final TypeProvider factory;

    /**
     * Decides which types are mocked.
     */
    @Nullable
    private final MockingDecider typeRule;

    /**
     * The rank of the first result; further results of one call count down from it.
     */
    private final int priority;

    /**
     * The provider asked for array elements and field values; this provider itself unless
     * another one is given.
     */
    private final ResultMatcherSettings fallback;

    /**
     * Finds executables that create an instance of a type.
     */
    private final ExecutableCandidateFinder resolver;

    /**
     * The factory for generating expressions involving methods in the TIR.
     */
    private final ExpressionFactory expressionFactory;

    /**
     * Services to locate relevant subtypes of a given type.
     */
    private final SubtypeIndex analyzer;

    /**
     * The package being tested.
     */
    private final String basePackage;

    /**
     * The class loader of the generation context, used to load candidate classes.
     */
    private final ClassLoader classLoader;

    /**
     * Ranks the pseudo steps used for array elements.
     */
    private final RankCounter arrayStep;

    /**
     * Whether no method index was given.
     */
    private final boolean hasNoSource;

    /**
     * Creates an object provider.
     *
     * @param priority the rank of the first result.
     * @param context the generation context.
     * @param basePackage the package being tested.
     * @param methodIndex the method index, may be null.
     * @param mockingDecider decides which types are mocked, may be null.
     * @param delegate the call provider for Optional values and simple objects, may be null.
     * @param factory the type provider for fields, may be null.
     * @param fallback the provider for array elements and fields, this provider if null.
     * @param arrayStep ranks the pseudo steps for array elements.
     */
    public ReflectiveProvider(
        int priority,
        ClassLoaderTypes context,
        String basePackage,
        @Nullable MethodIndex methodIndex,
        @Nullable MockingDecider mockingDecider,
        @Nullable CallProvider delegate,
        @Nullable TypeProvider factory,
        @Nullable ResultMatcherSettings fallback,
        RankCounter arrayStep) {
        super(context);
        // Without a method index, resolver, expressionFactory and analyzer stay null. provide
        // returns at the hasNoSource check before any of them is used.
        this.hasNoSource = methodIndex == null;
        this.priority = priority;
        this.typeRule = mockingDecider;
        this.delegate = delegate;
        this.factory = factory;
        // By default, array elements and field values come from this provider again, so building
        // them recurses through provide.
        this.fallback =
                fallback == null
                        ? this
                        : fallback;
        this.classLoader = context.classLoader();
        this.resolver =
                this.hasNoSource
                        ? null
                        : new ExecutableCandidateFinder(methodIndex,
                                classLoader);
        this.expressionFactory = this.hasNoSource
                ? null
                : new ExpressionFactory(basePackage,
                        classLoader, methodIndex);
        this.analyzer = methodIndex == null
                ? null
                : new SubtypeIndex(methodIndex,
                        new MethodSelector(),
                        basePackage);
        this.basePackage = basePackage;
        this.arrayStep = arrayStep;
    }

    /**
     * Finds parameterless constructors and factory methods for a type, and maps each to a
     * function writing the call.
     *
     * @param type of the objects that we want to generate.
     * @param nullAllowed whether a null value is offered when no executable is found.
     */
    private Stream<Function<TestWriter, Expression>>
    creators(final TypeFactory type,
                  final boolean nullAllowed) {

        // Called only when a method index was given, because resolver is null otherwise. A null
        // value is offered only when the lookup finds nothing at all. If it finds only executables
        // with parameters, the stream is empty.
        List<RankedMethod> methods = resolver.lookup(type, basePackage);
        if (methods.isEmpty()) {
            if (nullAllowed) {
                return Stream.of((Function<TestWriter, Expression>) writer -> writer.nullValue(type));
            }
            return Stream.empty();
        }
        // A JVM descriptor starting with () marks an executable without parameters.
        return methods.stream().filter(candidate -> candidate.method.getDescriptor().startsWith("()"))
            .map(candidate -> (Function<TestWriter, Expression>) writer -> {
                // This runs only when provide applies the function, inside its try block, so an
                // exception here drops just this creator.
                Executable resolved = candidate.method.toExecutable(classLoader);
                // Constructors are written against the definition's constructed type. Static
                // factories are written against their declaring class, with generics resolved.
                if (candidate.method.isConstructor()) {
                    ExecutableInvocation invocation = this.expressionFactory.invocation(
                            TypeFactory.of(type.definition().constructedType()), resolved, new TypeFactory[0]);
                    assert invocation.parameterTypes().length == 0 : "Expected default constructor";
                    return writer.construct(invocation, new Expression[0]);
                }
                ExecutableInvocation invocation = ExpressionFactory.resolveGenerics(this.expressionFactory.invocation(
                        this.expressionFactory.typeForClass(resolved.getDeclaringClass()), resolved,
                        new TypeFactory[0]));
                assert invocation.parameterTypes().length == 0 : "Expected factory method with no parameters";
                return writer.invokeStatic(invocation, new Expression[0]);
            });
    }

    /**
     * Helper for {@link #provide(ReferenceType, ProviderContext)} that handles
     * java.util.Optional: a value built by the delegate and an empty one.
     */
    private List<ObjectProviderResult>
    optionalProviders(TirMethod optionalType, ProviderContext providerContext) {

        List<ObjectProviderResult> results = new ArrayList<>();
        // A value built by the delegate ranks at priority and Optional.empty one lower, so a
        // filled Optional is preferred.
        Optional<Term> value = TermFactory.findMatchingTerm((ClassTypeTerm) optionalType,
                NameAndDescriptor.create("of", "(Ljava/lang/Object;)Ljava/util/Optional;"),
                ((TypeFactory) optionalType).typeArguments(),
                providerContext,
                types,
                this.delegate);
        value.ifPresent(term -> results.add(new ObjectProviderResult(term,
                                                    this.priority,
                                                    this)));
        TermBuilder targetBuilder = TermBuilder.create(types);
        try {
            CallExpression empty = ((TestWriter) targetBuilder).invokeStatic(
                    ExecutableInvocation.forMethod(Optional.class.getMethod("empty"),
                            optionalType,
                            ((TypeFactory) optionalType).typeArguments()),
                    new Expression[0]);
            results.add(new ObjectProviderResult(targetBuilder.build(empty), this.priority - 1, this));
        } catch (NoSuchMethodException e) {
            // Only the value built above is offered then.
        }
        return results;
    }

    /**
     * Creates an array whose length is the size factor times a count chosen by element type.
     */
    private Term
    buildArray(final TypeFactory arrayType,
                    final int sizeFactor,
                    final ProviderContext providerContext) {

        TypeFactory elementType = ((ArrayType) arrayType).getComponentType();
        // The element count is the factor times 8 for wide elements, 4 for primitives and 1
        // otherwise. For example, an int array with factor 3 gets 12 elements, and factor 0 gives
        // an empty array.
        int numElements = sizeFactor * (elementType.equals(ModelAttributeNames.WIDE_ARRAY_ELEMENT)
                ? 8
                : elementType.isPrimitive()
                        ? 4
                        : 1);
        TermBuilder builder = TermBuilder.create(types);
        // All elements share this pseudo step, and arrayStep gives each element the next rank for
        // it.
        final CookieHandle pseudoStep = new CookieHandle(ModelAttributeNames.PAIR_SECOND, "pseudoStepForArray");
        List elements = new ArrayList<>();
        for (int i = 0; i < numElements; ++i) {
            // Elements may be null and are built at most two levels deep.
            ProviderContext indexed = providerContext.<ProviderContext>increaseDepth(
                    Math.min(0, 2 - providerContext.getMaxConstructionDepth()))
                    .setAvoidNull(false)
                    .setDistinctObjectIndex(this.arrayStep.nextRank(pseudoStep))
                    .build();
            // An element the fallback cannot supply is left out, as an int or a String is when
            // this provider is its own fallback, so the array gets fewer elements.
            Optional providedElement = this.fallback.provideObject(elementType, indexed);
            if (!providedElement.isPresent()) {
                continue;
            }
            Term element = ((ObjectProviderResult) providedElement.get()).term();
            Term step = TermCloner.copy(element, types, new TermCloner.Options(), false);
            elements.add(step.result());
            ((TestWriter) builder).append(step);
        }
        // The element statements are appended first, so the array creation comes after every value
        // it uses.
        return builder.build(((TestWriter) builder).newArray(elementType, elements));
    }

    /**
     * Creates an object with its default constructor and fills its fields, as far as the
     * context's depth allows.
     */
    @VisibleForTesting
    private Term
    instantiateWithFields(TirMethod type, ProviderContext providerContext) {

        TermBuilder builder = TermBuilder.create(types);
        // The object is created with its no-argument constructor before any field is set.
        MatcherExpression object = ((TestWriter) builder).newInstance(type, "()V", new Expression[0]);
        List fields = ClassUtils.allFields(((ReferenceType) type).javaClass());
        // At depth zero or below the bare object is returned, which ends recursion through field
        // types.
        if (providerContext.getMaxConstructionDepth() <= 0) {
            return builder.build(object);
        }

        // Static and final fields are skipped, so only assignable instance fields are filled.
        for (Field field : (List<Field>) fields) {
            if (ReflectionUtils.isStatic(field)) {
                continue;
            } else if (ReflectionUtils.isFinal(field)) {
                continue;
            }

            // Only the first term for a field is used, and a field with no term keeps its
            // constructor value.
            TypeChecks.fieldTerms(field,
                                 object,
                                 this.factory,
                                 this.fallback,
                                 providerContext)
                    .stream().findFirst()
                    .ifPresent(result -> {
                        // The field's own statements are appended before the assignment that uses
                        // their result.
                        Term fieldStep = result.term();
                        ((TestWriter) builder).append(fieldStep);
                        ((TestWriter) builder).assignField(field,
                                object,
                                fieldStep.result());
                    });
        }
        return builder.build(object);
    }

    /**
     * The rules below are tried in order and the first that applies returns: mock, primitive-like
     * types, arrays, Optional, field-filled objects, no method index, then constructors and
     * factories.
     */
    protected final List<ObjectProviderResult> generateValues(com.zalviren.tir.term.executable.Term term, ProviderContext providerContext) {
        final ReferenceType type = (ReferenceType) term;
        // The mocking decision comes first, so a mocked type gets only the mock, whatever kind of
        // type it is. A preferred mock ranks 50 higher, so priority 10 gives 60.
        if (this.typeRule != null && this.typeRule.shouldMock(type.javaClass(), false)) {
            Term rule = Term.of(new MockExpression(TypeFactory.of(((TypeFactory) type).definition().mockedType())));
            int rank = this.priority + (this.typeRule.mustMock(type.javaClass()) ? 50 : 0);
            return Collections.singletonList(new ObjectProviderResult(rule,
                                                             rank,
                                                             this));
        }

        TypeFactory valueType = ModelAttributeNames.typeOf(type);
        Class<?> stubClass = (Class<?>) valueType.runtimeClass().orElse(null);
        // && binds tighter than ||, so primitive classes, boxed primitives and enums each give no
        // results here.
        if (null != stubClass
                && stubClass.isPrimitive()
            || valueType.isBoxedPrimitive()
            || null != stubClass
                       && stubClass.isEnum()) {
            return Collections.emptyList();
        }
        // String and Object also give no results here.
        if (stubClass == String.class || stubClass == Object.class) {
            return Collections.emptyList();
        }

        // An array gets four results with length factors 1, 0, 2 and 3, ranked from priority down
        // to priority - 3. With priority 5 and int elements, that is 4 elements at rank 5, none at
        // 4, 8 at 3 and 12 at 2.
        if (((TypeFactory) type).isArray()) {
            List<ObjectProviderResult> arrays = new ArrayList<>();
            ProviderContext arrayContext = providerContext.<ProviderContext>increaseDepth(-1).setAvoidNull(true).build();
            arrays.add(new ObjectProviderResult(buildArray(type, 1, arrayContext), this.priority, this));
            arrays.add(new ObjectProviderResult(buildArray(type, 0, arrayContext), this.priority - 1, this));
            arrays.add(new ObjectProviderResult(buildArray(type, 2, arrayContext), this.priority - 2, this));
            arrays.add(new ObjectProviderResult(buildArray(type, 3, arrayContext), this.priority - 3, this));
            return arrays;
        }
        // Optional is handled here only when a delegate exists; otherwise it goes on to the
        // general rules below.
        if (stubClass == Optional.class && this.delegate != null) {
            return optionalProviders((TirMethod) type, providerContext);
        }
        // Concrete classes with only a default constructor are filled field by field, but only
        // when both delegate and factory are set.
        if (stubClass != null
                && TypeChecks.hasOnlyDefaultConstructor(stubClass)
                && !ModelAttributeNames.isAbstract(type)
                && this.delegate != null
                && this.factory != null) {
            assert type instanceof TirMethod : "Simple objects are represented by classes, we got " + type;
            Term simple = this.instantiateWithFields((TirMethod) type, providerContext);
            return Collections.singletonList(new ObjectProviderResult(simple,
                                                                 this.priority,
                                                                 this));
        }
        if (!(type instanceof TirMethod)) {
            return Collections.emptyList();
        }

        TirMethod classType = (TirMethod) type;
        // This check must stay ahead of any use of resolver, expressionFactory or analyzer, which
        // are null without a method index.
        if (this.hasNoSource) {
            assert !((ReferenceType) classType).javaClass().isPrimitive()
                   : "Fallback object provider isn't configured to provide non-trivial types";
            return Collections.singletonList(TermFactory.createTerm((TypeFactory) classType, null, this.priority,
                    this, TermFactory.defaultSource));
        }

        // When non-null is not required, creators may offer null for a type with no executables.
        boolean nullAllowed = !providerContext.isResolved();
        List<Function<TestWriter, Expression>> expressionGenerators;
        // Types equal to NON_REFLECTIVE or with a predefined handler get no creators, though the
        // default term below may still be added.
        if (!classType.equals(ModelAttributeNames.NON_REFLECTIVE)
) {
            if (ModelAttributeNames.isAbstract(classType)) {
                // Create instances of the concrete subtypes instead.
                Stream<TypeFactory> subtypes;
                // Non-sealed types look up implementations through the analyzer; sealed types use
                // their permitted subtypes.
                if (!((TypeFactory) classType).isSealed()) {
                    List<String> implementations =
                            this.analyzer.implementationsOf(((ReferenceType) classType).javaClass(), 15);
                    if (implementations.isEmpty()) {
                        subtypes = Stream.empty();
                    } else {
                        subtypes = implementations.stream()
                                .map(childName -> {
                                    // Classes are loaded by name without initialising them, and
                                    // names that cannot be loaded are skipped.
                                    try {
                                        return Class.forName(childName, false, this.classLoader);
                                    } catch (ClassNotFoundException | NoClassDefFoundError
                                            | ExceptionInInitializerError e) {
                                        return null;
                                    }
                                })
                                .filter(Objects::nonNull)
                                .map(this.expressionFactory::typeForClass);
                    }
                } else {
                    subtypes = this.expressionFactory.permittedSubtypes(classType);
                }
                // Abstract subtypes are dropped and each concrete one adds its creators, so
                // several subtypes give several candidate terms.
                expressionGenerators = subtypes
                        .filter(subtype -> !ModelAttributeNames.isAbstract(subtype))
                        .flatMap(subtype -> creators(subtype, nullAllowed))
                        .collect(Collectors.toList());
            } else {
                expressionGenerators = creators(classType, nullAllowed).collect(Collectors.toList());
            }
        } else {
            expressionGenerators = Collections.emptyList();
        }

        List<Term> terms = expressionGenerators
                .stream()
                .map(creator -> {
                    try {
                        TestWriter builder = TestWriter.create(types);
                        Expression expression;
                        // A creator that writes no expression is dropped.
                        if (null == (expression = creator.apply(builder))) {
                            return null;
                        }
                        // When construction is required, a null value raises
                        // NoSuitableConstructorMessage. The catch below lets it out of provide
                        // only if it is a LimitationMessage.
                        if (providerContext.isMutClass()
                                && expression instanceof CookieHandle
                                && ((CookieHandle) expression).isNull()) {
                            throw new BaseException(new NoSuitableConstructorMessage(
                                    ClassName.of(((ReferenceType) classType).javaClass())));
                        }
                        List statements = builder.statements();
                        // A term needs at least one statement, so an expression written without
                        // statements is dropped.
                        if (statements.isEmpty()) {
                            return null;
                        }
                        return new Term(statements, expression);
                    } catch (final BaseException e) {
                        // Limitation messages escape provide and stop the whole call; any other
                        // exception only drops this creator.
                        if (e.getBaseMessage() instanceof LimitationMessage) {
                            throw e;
                        }
                        return null;
                    } catch (final Exception e) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // Ranks fall by one per term in creator order, and the default term takes the next one.
        // Priority 10 with three terms gives 10, 9, 8, and 7 for the default.
        int rank = this.priority;
        List<ObjectProviderResult> branches = new ArrayList<>();
        for (final Term created : terms) {
            branches.add(new ObjectProviderResult(created,
                                                  rank--,
                                                  this));
        }
        // The default term is added only when neither construction nor a non-null value is
        // required.
        if (!providerContext.isMutClass() && !providerContext.isResolved()) {
            branches.add(TermFactory.createTerm((TypeFactory) classType,
                    null,
                    rank,
                    this, TermFactory.defaultSource));
        }
        return branches;
    }
}
