/*
 * Builds one test for a Spring Data repository method. The declaringType is instantiated as the
 * receiver. Two setup entities are built and, when the repository metadata names a save method and
 * the method under test is not itself a save, saved through that receiver. Each parameter then
 * gets a value by kind: Pageable.unpaged(), Sort.unsorted() or Example.of(value); a fresh entity
 * or the id of one, singly or as a three-element list; or a value from the general instantiator.
 * All of it is written into one TestCaseWriter, and the counter field gives every entity built
 * through buildInstance its own index. The finished test gets resolvers from the MethodSolver, or
 * a failure message when solving fails.
 */
package com.zalviren.fuzztest.g.assertion;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.construction.InstantiationRequest;
import com.zalviren.cover.construction.InstantiationRequests;
import com.zalviren.cover.construction.InstantiationResult;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.limitation.ClassInstantiationMessage;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.spring.lite.ControllerMethodRef;
import com.zalviren.cover.spring.lite.ResultProvider;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.engine.FuzzTestContext;
import com.zalviren.fuzztest.generator.CallSite;
import com.zalviren.fuzztest.generator.TestSource;
import com.zalviren.fuzztest.generator.TestUtils;
import com.zalviren.tir.Declaration;
import com.zalviren.tir.DefaultAnswers;
import com.zalviren.tir.MethodSolver;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.TestOptions;
import com.zalviren.tir.analysis.setup.TestSetup;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.TirExecutable;
import com.zalviren.tir.model.types.jvm.ClassType;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.type.jvm.GenericType;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.model.type.jvm.UnboundedType;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.util.ReflectionUtils;

import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** This class generates a single scenario for a Spring Data repository method at the given CallSite. */
public final class SpringDataScenarioGenerator implements TestSource {
  /**
   * Spring Data references resolved against the target class loader only when a parameter of that
   * class is met; a parameter matches one by its concrete class name.
   */
  private static final MethodReference PAGEABLE_UNPAGED =
      MethodReference.of("org.springframework.data.domain.Pageable", "unpaged", "()Lorg/springframework/data/domain/Pageable;");
  private static final MethodReference SORT_UNSORTED = MethodReference.of("org.springframework.data.domain.Sort", "unsorted", "()Lorg/springframework/data/domain/Sort;");

  private static final MethodReference EXAMPLE_OF =
      MethodReference.of("org.springframework.data.domain.Example", "of", "(Ljava/lang/Object;)Lorg/springframework/data/domain/Example;");

  /**
   * Arrays.asList(Object[]) looked up once; buildListFromSupplier writes calls to it with the
   * element type as type argument.
   */
  private static Method asListMethod = ReflectionUtils.findMethod(Arrays.class, "asList", new Class[] {Object[].class});

  private final FuzzTestContext context;
  /**
   * Supplies the entity and id types, the id getter and the optional save method that decide which
   * parameters get entities or ids.
   */
  private final RepositoryMetadata typeStrategy;
  /**
   * Added as the writer's resolver and passed to the solver when the test's resolvers are built.
   */
  private final ControllerMethodRef objectSource;
  private MethodSolver codeBuilder;
  private ResultProvider resultProvider;
  /**
   * Incremented by every buildInstance call and never reset, so entity requests get distinct
   * indices across all tests this instance generates.
   */
  private int counter;
  private final GenericType declaringType;
  private boolean useFallback;

  public SpringDataScenarioGenerator(
                 FuzzTestComponents context,
                 MethodSolver codeBuilder,
                 ResultProvider resultProvider,
                 GenericType declaringType,
                 boolean useFallback,
                 RepositoryMetadata typeStrategy, ControllerMethodRef objectSource) {
    this.context = context;
    this.codeBuilder = codeBuilder;
    this.resultProvider = resultProvider;
    this.declaringType = declaringType;
    this.useFallback = useFallback;
    this.typeStrategy = typeStrategy;
    this.objectSource = objectSource;
  }

  @Override
  @CallsUserCodeUnprotected
  public final List<TestCase> generate(final CallSite callSite, int limit) {
    TestOptions options = TestOptions.forTypes(context.getTypes());
    TestCaseWriter writer = TestCaseWriter.create(options);
    writer.addResolvers(Collections.singletonList(this.objectSource));
    ExecutableInvocation invocation = callSite.getCall();
    TestSetup.prepare(writer, invocation);

    // The receiver is made with a plain request; if no instance can be made, a BaseException names
    // the raw class, which assumes declaringType is a ClassType.
    InstantiationRequest request =
        (InstantiationRequest) InstantiationRequests.builder(context.getUnrollingLimit(), invocation).build();
    final Declaration expression =
        ((InstantiationResult)
                context
                    .getInstantiator()
                    .instantiate(declaringType, request)
                    .orElseThrow(
                        () ->
                            new BaseException(
                                new ClassInstantiationMessage(
                                    ClassNames.describe(((ClassType) declaringType).getRawClass())))))
            .getDeclaration();

    // Default answers are set before the declaration is added, as for every declaration written
    // here.
    applyDefaultAnswers(writer, expression);
    writer.addDeclaration(expression);

    Expression expression2 = expression.getVariable();
    // Request shared by the two setup entities: named preExisting, allowed to reuse existing
    // values and limited to depth 5.
    InstantiationRequest preExisting =
        (InstantiationRequest)
            InstantiationRequests.builder(context.getUnrollingLimit(), invocation)
                .name("preExisting")
                .reuseExisting(true)
                .maxDepth(5)
                .build();
    // Two setup entities, each with its own index. Their results are dropped because what matters
    // is the save call that wrapWithOptionalCall writes on the receiver, so two entities are saved
    // before the call unless there is no save method or the method under test is a save.
    buildInstance(
        callSite,
        writer,
        expression2,
        preExisting);

    buildInstance(
        callSite,
        writer,
        expression2,
        preExisting);

    ExecutableInvocation call = callSite.getCall();
    Stream<Pair<TypeFactory, Optional<String>>> stream;
    TypeFactory[] parameterTypes = call.getParameterTypes();
    List<String> parameterNames = call.getParameterNames();
    // Names pair with types only when both lists have the same length; otherwise every parameter
    // gets an empty name, e.g. three types with two names yields three pairs with empty names.
    if (parameterNames != null && parameterNames.size() == parameterTypes.length) {
      stream = IntStream.range(0, parameterTypes.length).mapToObj(idx -> Pair.of(parameterTypes[idx], Optional.<String>of(parameterNames.get(idx))));
    } else {
      stream = Arrays.stream(parameterTypes).map(p -> Pair.<TypeFactory, Optional<String>>of(p, Optional.empty()));
    }

    List<Expression> locals =
        stream
            .map(
                typePair -> {
                  TypeFactory type = typePair.first;
                  String name = typePair.second.orElse(null);

                  // Per-parameter request: owner class is the receiver's raw class, generic
                  // bindings come from the call, and the name is the parameter name or null.
                  InstantiationRequest builder =
                      (InstantiationRequest)
                          InstantiationRequests.builder(context.getUnrollingLimit(), invocation)
                              .ownerClass(((ClassType) callSite.getCall().getReceiverType()).getRawClass())
                              .typeBindings(callSite.getCall().getTypeBindings())
                              .name(name)
                              .reuseExisting(true)
                              .fromParameter(true)
                              .build();

                  // Every parameter type must resolve to a concrete class; otherwise an
                  // AssertionError stops generation.
                  final String typeName =
                      type
                          .getConcreteClass()
                          .map(Class::getName)
                          .orElseThrow(
                              () ->
                                  new AssertionError(
                                      "Non-concrete parameter type " + type + ""));

                  // Pageable and Sort parameters get the static unpaged and unsorted factory
                  // results rather than built instances.
                  if (typeName.equals(PAGEABLE_UNPAGED.className)) {
                    return writer.invokeStatic(
                        ExecutableInvocation.of(
                            PAGEABLE_UNPAGED.resolve(context.getTypes().getClassLoader()),
                            new TypeFactory[0]),
                        new Expression[0]);
                  }

                    if (typeName.equals(SORT_UNSORTED.className)) {
                      return writer.invokeStatic(
                          ExecutableInvocation.of(
                              SORT_UNSORTED.resolve(context.getTypes().getClassLoader()),
                              new TypeFactory[0]),
                          new Expression[0]);
                    }

                  // For an Example<T> parameter, the first type argument T is instantiated and
                  // wrapped in Example.of, typed as Example<?> with T as the argument type.
                  if (typeName.equals(EXAMPLE_OF.className)){
                        TypeFactory realType = type.getTypeArguments()[0];
                        Declaration exampleArg =
                            ((InstantiationResult)
                                    context
                                        .getInstantiator()
                                        .instantiate(realType, builder)
                                        .orElseThrow(
                                            () ->
                                                new BaseException(
                                                    new ClassInstantiationMessage(
                                                        ClassNames.describe(realType.getConcreteClass().get())))))
                                .getDeclaration();

                        applyDefaultAnswers(writer, exampleArg);
                        writer.addDeclaration(exampleArg);

                    // Example.of(object)
                    Executable executable = EXAMPLE_OF.resolve(context.getTypes().getClassLoader());
                    return writer.invokeStatic(
                        ExecutableInvocation.withReturnType(
                            executable,
                            new GenericType(
                                executable.getDeclaringClass(),
                                new TypeFactory[] {UnboundedType.INSTANCE}),
                            new TypeFactory[] {realType}),
                        new Expression[] {exampleArg.getVariable()});
                  }

                  // Branch order matters. The entity test asks whether the parameter's class is a
                  // supertype of the entity class, so a parameter declared as Object takes this
                  // branch even in a ById method.
                  if (type.getConcreteClass()
                      .filter(
                          cl ->
                              cl.isAssignableFrom(
                                  typeStrategy.getEntityType().getJavaClass()))
                      .isPresent()) {
                    return buildInstance(
                        callSite, writer, expression2, builder);
                  } else if (matchesListElement(type, TypeFactory.of(typeStrategy.getEntityType()))) {
                    // A List, Collection or Iterable of the entity type becomes Arrays.asList over
                    // three fresh entities.
                    return buildListFromSupplier(
                            writer,
                            TypeFactory.of(typeStrategy.getEntityType()),
                        () ->
                                buildInstance(
                                    callSite, writer, expression2, builder));
                  } else if (call.getExecutable().getName().endsWith("ById")
                      && type.getConcreteClass()
                          .filter(
                              cl ->
                                  cl.isAssignableFrom(
                                      typeStrategy.getIdType().getJavaClass()))
                          .isPresent()) {
                    // In a method whose name ends in ById, an id-typed parameter gets the id read
                    // through the id getter from a freshly built entity, saved first where
                    // wrapWithOptionalCall allows.
                    return buildAndWrap(
                        callSite, writer, expression2, builder);
                  } else if (call.getExecutable().getName().endsWith("ById")
                      && matchesListElement(
                          type, TypeFactory.of(typeStrategy.getIdType()))) {
                    // A list of ids: three entities built and read the same way, collected with
                    // Arrays.asList.
                    return buildListFromSupplier(
                        writer,
                        TypeFactory.of(typeStrategy.getIdType()),
                        () ->
                            buildAndWrap(
                                callSite, writer, expression2, builder));
                  }

                  // Any other parameter goes to the general instantiator with the per-parameter
                  // request; failure raises a BaseException naming its class.
                  final Declaration local =
                      ((InstantiationResult)
                              context
                                  .getInstantiator()
                                  .instantiate(type, builder)
                                  .orElseThrow(
                                      () ->
                                          new BaseException(
                                              new ClassInstantiationMessage(
                                                  ClassNames.describe(
                                                      type.getConcreteClass()
                                                          .get())))))
                          .getDeclaration();

                  applyDefaultAnswers(writer, local);
                  writer.addDeclaration(local);

                  return local.getVariable();
                })
            .collect(Collectors.toList());

    // The act calls the method under test on the receiver with the parameter values in declaration
    // order.
    TestCase testCase = writer.build(invocation, Collections.singletonList(writer.invokeWithArguments(callSite.getCall(), expression2, locals)));
    TestUtils.applyTypes(context.getConfiguration(), invocation, testCase, context.getTypes());
    // Resolvers are solved for the declaring type, mocking each type the mocking decider selects.
    // A BaseException leaves the test without solved resolvers but records its message, and the
    // test is still returned.
    try {
      testCase.setResolvers(
          Collections.singletonList(
              codeBuilder.solve(
                  invocation.getDeclaringType(),
                  objectSource,
                  (Predicate<TypeFactory>) type -> type.satisfies(candidate -> context.getMockingDecider().shouldMock(candidate, false)))));
    } catch (BaseException e) {
      testCase.setFailureMessage(Optional.ofNullable(e.getBaseMessage()));
    }
    return Collections.singletonList(testCase);
  }

  @CallsUserCodeUnprotected
  private static boolean matchesListElement(TypeFactory type, TypeFactory elementType) {
    // Matches when the parameter's class is a supertype of List and its first type argument erases
    // to the element type, e.g. Iterable<User> with element User matches but Set<User> does not.
    // The type argument is read only after the class check passes.
    return type.getConcreteClass().filter(cl -> cl.isAssignableFrom(List.class)).isPresent()
        && ModelAttributeNames.erasure(type.getTypeArguments()[0])
            .equals(ModelAttributeNames.erasure(elementType));
  }

  @CallsUserCodeUnprotected
  private static Expression buildListFromSupplier(
      final TestCaseWriter writer, final TypeFactory elementType, final Supplier<Expression> factory) {
    // Writes Arrays.asList over a new array of three values from the supplier, called in order, so
    // each element's declarations are written before the next element's.
    return writer.invokeStatic(
        ExecutableInvocation.withReturnType(
            asListMethod,
            ModelAttributeNames.LIST,
            new TypeFactory[] {
              elementType
            }),
        new Expression[] {
          writer.newArray(
              elementType,
              Stream.generate(factory).limit(3).collect(Collectors.toList()))
        });
  }

  @CallsUserCodeUnprotected
  private Expression buildAndWrap(
      final CallSite callSite,
      final TestCaseWriter writer,
      final Expression expression,
      final InstantiationRequest builder) {
    // The entity is built, and saved where applicable, first; the id getter is then called on the
    // expression that results, which is the save result when that is used.
    final Expression next = buildInstance(callSite, writer, expression, builder);
    return writer.invoke(
        ExecutableInvocation.from(typeStrategy.getIdGetter()), next, new Expression[0]);
  }

  @CallsUserCodeUnprotected
  private Expression buildInstance(
      final CallSite callSite,
      final TestCaseWriter writer,
      final Expression expression,
      final InstantiationRequest builder) {
    // Post-increment: the first call gets index 0, the next 1, and so on for the life of this
    // generator.
    final InstantiationRequest indexed = builder.withIndex(counter++);
    // Always instantiates the entity type, whatever the caller's parameter type; the expression
    // argument is the repository receiver, used only for the save call.
    final Declaration local =
        ((InstantiationResult)
                context
                    .getInstantiator()
                    .instantiate(
                        TypeFactory.of(typeStrategy.getEntityType()),
                        indexed)
                    .orElseThrow(
                        () ->
                            new BaseException(
                                new ClassInstantiationMessage(
                                    typeStrategy.getEntityType().getDisplayName()))))
            .getDeclaration();
    applyDefaultAnswers(writer, local);
    writer.addDeclaration(local);
    return wrapWithOptionalCall(callSite, writer, expression, local.getVariable());
  }

  @CallsUserCodeUnprotected
  private Expression wrapWithOptionalCall(
      CallSite callSite, TestCaseWriter writer, Expression expression, Expression object) {
    // Without a save method, the entity is used unsaved.
    if (!typeStrategy.getSaveMethod().isPresent()) {
      return object;
    }
    ExecutableInvocation saveCall = ExecutableInvocation.from((TirExecutable) typeStrategy.getSaveMethod().get());
      // When the method under test is itself a save, entities stay unsaved, so the only save in
      // the test is the one under test.
      if (isSaveCall(callSite)) {
          return object;
      }
      // The save statement is written before the return type is checked, so it stays in the test
      // even when the plain object is returned.
      final MatcherExpression save = writer.invoke(saveCall, expression, new Expression[] {object});
    // The save result replaces the object only when the declared return class is a supertype of
    // the entity class, such as Object or the entity itself; otherwise the original expression is
    // used.
    return saveCall
        .getReturnType()
        .getConcreteClass()
        .filter(cl -> cl.isAssignableFrom(typeStrategy.getEntityType().getJavaClass()))
        .<Expression>map(cl -> save)
        .orElse(object);
  }

  private static boolean isSaveCall(final CallSite callSite) {
    // Matches by name prefix only, so saveAll and saveAndFlush also count as saves.
    return callSite.getCall().getName().startsWith("save");
  }

  private static void applyDefaultAnswers(final TestCaseWriter writer, final Declaration expression) {
    // The lambda ignores the input types and stubbing method, so the declaration always gets the
    // same single standard default answer.
    writer.setDefaultAnswers(expression, (inputTypes, stubbingMethod) -> Collections.singletonList(DefaultAnswers.standard()));
  }
}
