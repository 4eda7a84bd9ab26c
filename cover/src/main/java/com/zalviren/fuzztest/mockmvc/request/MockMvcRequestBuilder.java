/*
 * Turns one controller method into a generated MockMvc test case through two calls made in order:
 * resolveMethodArguments derives the endpoint mapping, asks the provider settings for a value per
 * path parameter and binds every controller parameter under a timeout. buildRequest then takes the
 * resulting ControllerCallInfo and emits code. It writes a multipart or plain-verb request builder
 * and chains request parameters, headers, cookies, a JSON body and session attributes onto it. It
 * ends with a standalone MockMvc setup on a fresh controller instance and the perform call.
 * buildMockMvcSetup turns map, list and scalar bindings into addParam calls and keeps the
 * remaining dependency statements in their original order.
 */
package com.zalviren.fuzztest.mockmvc.request;

import com.zalviren.index.MethodIndex;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.MemberDescriptions;
import com.zalviren.cover.sandbox.loader.SandboxClassLoader;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.SafeTimedExecutor;
import com.zalviren.cover.sandbox.execution.WrapExceptionsInBaseException;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.fuzztest.generators.values.HeaderName;
import com.zalviren.fuzztest.binding.params.CookieParam;
import com.zalviren.fuzztest.binding.params.ObjectParam;
import com.zalviren.fuzztest.binding.params.PlainParam;
import com.zalviren.fuzztest.binding.params.WildcardParam;
import com.zalviren.testcase.processing.TestCasePostProcessor;
import com.zalviren.tir.Expressions;
import com.zalviren.tir.StatementBlock;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.TestEnvironment;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.TestWriters;
import com.zalviren.tir.term.core.Term;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.steps.ConstructorCall;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.expression.MethodCall;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.setup.common.TestPreparation;
import com.zalviren.tir.types.BasicType;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ArrayType;
import com.zalviren.tir.model.types.jvm.ClassType;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class MockMvcRequestBuilder {

  /**
   * Source of the controller factories and of the isolated MockMvc, cookie and multi-value-map
   * types that the generated code refers to.
   */
  private SpringProxy configuration;
  private ClassLoader classLoader;
  private ArgumentResolver argumentResolver;
  /**
   * Emits the request-builder calls (request, params, headers, cookies, session attributes,
   * perform); it is built from the isolated types of the same proxy.
   */
  private RequestCallEmitter bodyBuilder;

  /**
   * The only way the fields get set here, so every other method expects an instance made by this
   * factory.
   */
  public static MockMvcRequestBuilder create(
      SpringProxy springProxy,
      SandboxClassLoader classLoader) {

    MockMvcRequestBuilder builder = new MockMvcRequestBuilder();
    builder.configuration = springProxy;
    builder.classLoader = classLoader;
    builder.argumentResolver = new ArgumentResolver();
    builder.bodyBuilder = new RequestCallEmitter(springProxy.getIsolatedTypes());
    return builder;
  }

  /**
   * Resolves everything the test generator needs about one endpoint before any code is written;
   * its result is what buildRequest later receives as callBindings.
   */
  public final ControllerCallInfo resolveMethodArguments(
      ExecutableInvocation mut,
      long timeoutMillis,
      MethodIndex constantsIndex,
      ResultMatcherSettings resultSettings,
      int mutIdx) {

    // The mapping info (path, verb, path variables and consumed media types) comes from the
    // controller method itself, interpreted with the proxy's Spring constructor and factories.
    EndpointSpec endpoint = EndpointSpec.fromMappingInfo(
        mut,
        configuration.getSpringConstructor(),
        configuration.getSpringFactories());
    List<PathParam> args = endpoint.params;
    // LinkedHashMap keeps path parameters in declaration order, so later binding sees them in the
    // same order as the mapping.
    LinkedHashMap<PathParam, Term> argSettings = new LinkedHashMap<>();
    args.forEach(arg -> {
      TypeFactory declaringType = arg.type;
      List<ObjectProviderResult> rule = resultSettings
          .provide(declaringType, ProviderContext.<ProviderContext>builder(mutIdx, mut)
              .setParameterName(arg.name)
              .setPathVariableRegex(arg.regexp)
              .build());
      // Only the first provider result is used; a parameter with no candidate is stored with a
      // null term rather than left out, so every path parameter has a key.
      argSettings.put(
          arg,
          rule.isEmpty() ? null : rule.get(0).term());
    });

    // One entry per controller parameter, holding its name and default value as Spring sees them.
    List parameterDefinitions = configuration
        .getSpringConstructor()
        .getControllerMethodParameterNamesAndDefaultValues(mut.executable());
    assert parameterDefinitions.size() == mut.executable()
        .getParameterCount() : "MUT parameter specs from Spring should have as many elements as the MUT has parameters";

    // Binding runs inside a timed executor so slow or hanging user code cannot stall generation;
    // exceptions are wrapped by WrapExceptionsInBaseException and null is passed as the final
    // argument.
    CallContext allBindings = SafeTimedExecutor.run(timeoutMillis,
        () -> {
          return new CallContextBuilder(configuration, argumentResolver,
              new ClassLoaderTypes(classLoader)).build(mut,
                  parameterDefinitions,
                  argSettings,
                  resultSettings,
                  constantsIndex,
                  mutIdx);
        },
        WrapExceptionsInBaseException::run,
        null);

    // Bundles the method, endpoint, parameter definitions, bindings and the endpoint's consumed
    // media types for buildRequest.
    return new ControllerCallInfo(
        mut,
        endpoint,
        parameterDefinitions,
        allBindings,
        endpoint.consumes);
  }

  /**
   * Builds a MockMvc test case that performs the request described by {@code callBindings}
   * against the controller declaring {@code mut}.
   *
   * @param callBindings the resolved endpoint and argument bindings
   * @return the test case
   */
  @CallsUserCodeUnprotected
  public final TestCase buildRequest(
      ExecutableInvocation mut,
      TypeResolver resolver,
      ControllerCallInfo callBindings,
      ClassLoaderTypes classLoader,
      ResultMatcherSettings resultSettings,
      int mutIdx) {

    // The writer is bound to the given class loader's types, and the single resolver supplied by
    // the caller is its only added resolver.
    TestCaseWriter cb = TestCaseWriter.create(
        TestEnvironment.of(classLoader));
    cb.addResolvers(Collections.singletonList(resolver));

    TestPreparation.prepare(cb, mut);

    Expression mockMvc;
    // Any entry equal to exactly multipart/form-data switches to a multipart request; any other
    // value, or none, goes to the plain verb branch below.
    if (Stream.of(callBindings.parameterNames)
          .anyMatch(contentType -> "multipart/form-data".equals(contentType))
    ) {

      // MultipartFiles
      String path = callBindings.bindings.path;
      // Each pair is a parameter name and its provided term.
      List<Pair<String, Term>> callParts = callBindings
          .results
          .parameterValues;
      List<Expression> callArgs = callParts
          .stream()
          .map(Pair::getSecond)
          .flatMap(Expressions::subExpressions)
          .collect(Collectors.toList());
      // Sub-expressions are turned into locals before registration so the request builder call
      // refers to variables instead of inlined expressions.
      callArgs.forEach(Expression::toLocal);

      callParts
          .stream()
          .map(Pair::getSecond)
          .forEach(cb::register);

      // Starts the multipart request on the endpoint path with the named parts as its parameters.
      MatcherExpression builder =
      bodyBuilder.addMultipartRequest(cb,
          path,
          callParts);

      for (Map.Entry<String, ParamBinding> entry : callBindings
          .results
          .bindings
          .entrySet()) {

        String paramName = entry.getKey();
        Expression arg = entry.getValue().value;
        // Optional bindings are not sent at all in a multipart request.
        if (entry.getValue().required) {
          TypeFactory argType = arg.type();
          // a MultipartFile, a collection of MultipartFiles or an array of them is sent as a file
          boolean isFile = argType instanceof TirMethod
              ? isMultipartFile(argType)
                  || Collection.class.isAssignableFrom(((TirMethod) argType).javaClass())
                      && argType.typeArguments().length == 1
                      && isMultipartFile(argType.typeArguments()[0])
              : argType.isArray() && isMultipartFile(((ArrayType) argType).componentType());
          // Files are uploaded with the fixed content string shown here, whatever the argument's
          // own value is; any other required parameter becomes a part built from its argument
          // expression.
          if (isFile) {
            builder = bodyBuilder.addFileUpload(cb,
                builder, paramName, "{\"id\":\"42\"}");
          } else {
            builder = bodyBuilder.addPartUpload(cb, builder, paramName, arg);
          }
        }
      }

      mockMvc = builder;
    } else {
      // The verb is lower-cased before being handed to addRequestWithParams.
      String verb = callBindings.bindings.httpMethod.toLowerCase();
      String path = callBindings.bindings.path;

      List<Pair<String, Term>> callParts = callBindings
          .results
          .parameterValues;

      List<Expression> callArgs = callParts
          .stream()
          .map(Pair::getSecond)
          .flatMap(Expressions::subExpressions)
          .collect(Collectors.toList());
      callArgs.forEach(Expression::toLocal);

      callParts
          .stream()
          .map(Pair::getSecond)
          .forEach(cb::register);

      Expression builder =
      bodyBuilder.addRequestWithParams(cb, verb, path, callParts);

      // These are the statements that built the argument values; buildMockMvcSetup decides which
      // of them are folded into addParam calls.
      List<Expression> allDeps = callBindings.results.parameterTypes;
      Map<String, ParamBinding> bindings = callBindings.results.bindings;

      builder = buildMockMvcSetup(builder, classLoader, bindings, cb, allDeps);

      mockMvc = builder;
    }

    // request parameters
    for (ObjectParam cookieBinding : callBindings.results.expression.parameters) {
      // Optional request parameters are skipped entirely.
      if (cookieBinding.required) {
        Expression cookieNameHandle = cb.literal(cookieBinding.key)
            .toLocal();
        CookieHandle cookieValue = null;
        List<ObjectProviderResult> candidates = resultSettings.provide(cookieBinding.target,
            ProviderContext.<ProviderContext>builder(mutIdx, mut).setParameterName(cookieBinding.key).build());
        // Picks the first candidate whose immediate value is not null and sends its toString form
        // as a string literal.
        for (ObjectProviderResult candidate : candidates) {
          Term p = candidate.term();

          assert p.expression() instanceof CookieHandle : "the parameter value is not an immediate";

          CookieHandle handle = (CookieHandle) p.expression();
          if (!handle.isNull()) {
            cookieValue = cb.literal(handle.value()
                .toString());
            break;
          }
        }

        // If every candidate is null or none exist, the assertion fails; with assertions off, a
        // null value would go into the array.
        assert cookieValue != null : "Expected non-null value";
        // The parameter is sent as a one-element String array under its key.
        mockMvc = bodyBuilder.addParam(mockMvc, cb, cookieNameHandle,
            cb.newArrayOf(ModelAttributeNames.STRING, new Expression[] { cookieValue }));
      }
    }

    // headers, each name at most once; "*" is never sent
    Set<String> mvcAll = new LinkedHashSet<>();
    // Seeding the set with the wildcard means a header named * is never sent, and adding each name
    // before the lookup means a repeated name is tried only once, even when the first try found no
    // value.
    mvcAll.add("*");
    for (WildcardParam header : callBindings.results.expression.annotations) {
      if (header.required && !mvcAll.contains(header.value)) {
        mvcAll.add(header.value);
        ObjectProviderResult p = findCandidate(header.value,
            header.target, resultSettings, mutIdx, mut);
        // A required header with no candidate value is left out rather than failing.
        if (p == null) {
          continue;
        }
        Expression headerNameHandle = cb.literal(header.value)
            .toLocal();
        Term bestValue = p.term();
        Expression headerValue = bestValue.expression();
        cb.include(bestValue.expression());
        mockMvc = bodyBuilder.addHeader(cb, mockMvc, headerNameHandle, headerValue);
      }
    }

    // all cookies
    ArrayList<Expression> cookieOptionalityWrappers = new ArrayList<>();
    for (CookieParam cookieBinding : callBindings.results.expression.pathVariables) {
      // The Cookie(String, String) constructor is looked up once and cached in a static field
      // shared by every instance, so later calls reuse the first lookup.
      if (CookieParam.typeSystem == null) {
        CookieParam.typeSystem =
            classLoader
            .findConstructor(
              TypeFactory
              .of(
                  configuration
                  .getIsolatedTypes()
                  .getCookieClass())
              .erasure(),
              "(Ljava/lang/String;Ljava/lang/String;)V",
              Collections.emptyList());
      }

      Optional<Expression> cookieValueExpression = Optional
          .empty();
      // Only required cookies without a default value are generated; all others add nothing.
      if (cookieBinding.required && cookieBinding.defaultValue == null) {
        // Non-simple cookie types are asked for as String values.
        TypeFactory paramKey = ModelAttributeNames.isSimple(cookieBinding.target)
            ? cookieBinding.target : ModelAttributeNames.STRING;
        Optional<ObjectProviderResult> cookieValue = resultSettings.provideObject(
          paramKey,
          ProviderContext.<ProviderContext>builder(mutIdx, mut)
              .setParameterName(cookieBinding.name)
              .build());

        if (!cookieValue.isPresent()) {
          cookieValueExpression = Optional.empty();
        } else {
          Expression cookieNameHandle = cb.literal(cookieBinding.name)
              .toLocal();
          Term bestValue = cookieValue.get().term();
          assert bestValue.expression() instanceof CookieHandle : "Best value for cookie is not an immediate";
          Expression valueExpression = bestValue.expression();

          cb.include(valueExpression);

          // A String value is used as is; any other value is wrapped in String.valueOf so the
          // constructor always gets a String argument.
          Optional<Expression> r = toStringCall(valueExpression,
              classLoader);
          r.ifPresent(cb::include);
          // Builds new Cookie(name, value) with the cookie constructor cached above.
          cookieValueExpression = Optional
              .of(cb.invoke(
                  ExecutableInvocation.of(CookieParam.typeSystem),
                  new Expression[] { cookieNameHandle, r.orElse(valueExpression) }));
        }
      }
      cookieValueExpression
          .ifPresent(cookieOptionalityWrappers::add);
    }

    // All cookies go into one addCookie call; with none, no call is made.
    if (!cookieOptionalityWrappers.isEmpty()) {
      mockMvc = bodyBuilder.addCookie(cb, mockMvc,
          cookieOptionalityWrappers);
    }

    // request body, sent as JSON
    List<PlainParam> requestBodies = callBindings.results.expression.sessionAttributes;
    // The content type is set to JSON once, before any bodies are added.
    if (!requestBodies.isEmpty()) {
      Expression mediaTypeExpr = cb.staticField(
          TypeFactory.of(cb.types().loadClass("org.springframework.http.MediaType")),
          "APPLICATION_JSON", true).toLocal();

      mockMvc = cb.invokeVirtual(TypeFactory.of(configuration.getIsolatedTypes()
          .MockHttpServletRequestBuilder()), "contentType", "(Lorg/springframework/http/MediaType;)Lorg/springframework/test/web/servlet/request/MockHttpServletRequestBuilder;", mockMvc, new Expression[] { mediaTypeExpr })
          .toCall();
    }

    // The same provider query is reused for every body parameter.
    ProviderContext requestBodyQuery = ProviderContext.<ProviderContext>builder(mutIdx, mut)
        .setParameterDetails((Object) "RequestBody")
        .setParameterDetails(MemberDescriptions.describe(mut.javaMember()))
        .build();
    for (PlainParam cookieBinding : requestBodies) {
      Optional<ObjectProviderResult> requestBodyValue = resultSettings.provideObject(
          cookieBinding.target,
          requestBodyQuery);
      if (requestBodyValue.isPresent()) {
        Term p = requestBodyValue.get().term();
        cb.addValue(p);
        p.expression().toLocal();
        // The body is serialized with a fresh ObjectMapper through writeValueAsString, and the
        // resulting String becomes the request content.
        TirMethod m = TirMethod.of(
            cb.types().loadDependencyClass(
                "com.fasterxml.jackson.databind.ObjectMapper"), new TypeFactory[0]);
        MatcherExpression moBuild = cb.invokeVirtual(m, "writeValueAsString", "(Ljava/lang/Object;)Ljava/lang/String;", cb.newInstance(m, "()V", new Expression[0]).toCall(), new Expression[] { p.expression() }).toCall();
        mockMvc = cb.invokeVirtual(TypeFactory.of(configuration.getIsolatedTypes().MockHttpServletRequestBuilder()), "content", "(Ljava/lang/String;)Lorg/springframework/test/web/servlet/request/MockHttpServletRequestBuilder;", mockMvc, new Expression[] { moBuild }).toCall();
      }
    }

    // add any session attributes
    for (Map.Entry<String, Term> entry : callBindings
        .results
        .resolvedTypes
        .entrySet()) {

      // The value is added to the writer before it is used as a session attribute.
      Term value = entry.getValue();
      cb.addValue(value);

      Expression callValue = value
          .expression();
      mockMvc = bodyBuilder.addSessionAttribute(cb, mockMvc,
          entry.getKey(), callValue)
          .toCall();
    }

    // The controller is created directly and handed to standaloneSetup as the only handler, so the
    // request runs without an application context.
    Expression controller = cb
        .instantiate((TypeFactory) mut.declaringType(), (String) null)
        .toLocal();
    Expression allHandlers = cb
        .newArrayOf(ModelAttributeNames.OBJECT, new Expression[] { controller })
        .toLocal();

    MatcherExpression standaloneSetup = cb.invokeStatic(configuration.getIsolatedTypes().MockMvcBuilders(), "standaloneSetup", "([Ljava/lang/Object;)Lorg/springframework/test/web/servlet/setup/StandaloneMockMvcBuilder;", new Expression[] { allHandlers });
    standaloneSetup.toLocal();

    // build is called on the StandaloneMockMvcBuilder type from the isolated types, giving the
    // MockMvc that performs the request.
    MatcherExpression mockMvcBuild = cb.invokeVirtual(TypeFactory.of(configuration.getIsolatedTypes()
        .StandaloneMockMvcBuilder()), "build", "()Lorg/springframework/test/web/servlet/MockMvc;", standaloneSetup, new Expression[0]);

    // The test case body is a single statement: the perform call on the built MockMvc with the
    // fully chained request builder.
    TestCase testCase = cb.buildTestCase(mut, Collections.singletonList(
        bodyBuilder.addPerform(cb,
            mockMvc, mockMvcBuild)));
    return TestCasePostProcessor.instance().process(testCase);
  }

  /**
   * Only an exact name match counts, so a subtype or implementation of MultipartFile is not
   * treated as a file here.
   */
  private static boolean isMultipartFile(TypeFactory paramType) {
    if (paramType instanceof TirMethod
        && ((TirMethod) paramType)
        .javaClass()
        .getName()
        .equals("org.springframework.web.multipart.MultipartFile")) {
      return true;
    }
    return false;
  }

/**
 * Adds one addParam call per parameter name to the request builder and emits the dependency
 * statements that were not folded into those calls. allDeps is read several times and must hold
 * the statements that created each argument, such as constructor calls and put or add calls on it.
 * For example, a Map argument m with m.put("a", x) and m.put("b", y) becomes params a=[x] and
 * b=[y], and m and both puts are left out of the emitted statements.
 */
private Expression buildMockMvcSetup
(Expression builder,
 ClassLoaderTypes classLoader,
 Map<String, ParamBinding> bindings,
 TestCaseWriter cb,
 List<Expression> allDeps) {

	TestWriter writer = TestWriters.forTypes(classLoader);
	List<Expression> statements = new ArrayList<>();
	// Copy of the dependencies, extended as literals, arrays and addParam calls are made, so the
	// final statement order is original dependencies first and then the generated ones.
	List<Expression> orderedDeps = new ArrayList<>(allDeps);
	// Dependencies absorbed into a parameter, which must not be emitted again as statements.
	Set<Expression> consumed = new LinkedHashSet<>();

	for (Map.Entry<String, ParamBinding> mvcEntry : bindings.entrySet()) {
		String mvcKey = mvcEntry.getKey();
		ParamBinding mvcValue = mvcEntry.getValue();
		Expression mvcArg = mvcValue.value;

		ParamCollector collector;
		// MultiValueMap is tested before Map because it is a Map too and needs its list values
		// unpacked.
		if (mvcArg.type()
				.matches((Predicate<Class>) configuration.getIsolatedTypes().MultiValueMap()::isAssignableFrom)) {
			// keys put with a list whose elements are added through add/addAll
			collector = new ParamCollector();
			collector.uniqueTerms.add(mvcArg);
			Map<Expression, List<MatcherExpression>> listAdds = new LinkedHashMap<>();
			// First pass finds every list constructed among the dependencies; a later pass
			// collects its add and addAll calls.
			for (Expression dep : allDeps) {
				if (dep instanceof ConstructorCall) {
					MatcherExpression call = (ConstructorCall) dep;
					if (List.class.isAssignableFrom(((ClassType) call.method().owner()).javaClass())) {
						listAdds.put(dep, new ArrayList<>());
					}
				}
			}
			for (Expression dep : allDeps) {
				if (dep instanceof MethodCall) {
					MatcherExpression call = (MethodCall) dep;
					if (listAdds.containsKey(call.receiver())
							&& (call.method().name().equals("add") || call.method().name().equals("addAll"))) {
						listAdds.get(call.receiver()).add(call);
					}
				}
			}
			// A put of a key and one of those lists becomes one param whose values are the
			// arguments of all adds on that list; the put, the list and its adds are dropped from
			// the statements.
			for (Expression dep : allDeps) {
				MatcherExpression call;
				if (dep instanceof MethodCall && (call = (MethodCall) dep).receiver().equals(mvcArg)
						&& call.method().name().equals("put")
						&& call.method().descriptor().equals("(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;")
						&& call.arguments().size() == 2 && listAdds.containsKey(call.arguments().get(1))) {
					Expression list = call.arguments().get(1);
					for (MatcherExpression add : listAdds.get(list)) {
						collector.namedTerms.putAll(call.arguments().get(0), add.arguments());
					}
					collector.uniqueTerms.add(dep);
					collector.uniqueTerms.add(list);
					collector.uniqueTerms.addAll(listAdds.get(list));
				}
			}
		} else if (mvcArg.type()
				.matches((Predicate<Class>) Map.class::isAssignableFrom)) {
			// keys and values put into the map
			collector = new ParamCollector();
			// Each put(Object, Object) on this map adds one value under its key; puts with other
			// descriptors are ignored.
			collector.uniqueTerms.add(mvcArg);
			for (Expression dep : allDeps) {
				MatcherExpression call;
				if (dep instanceof MethodCall && (call = (MethodCall) dep).receiver().equals(mvcArg)
						&& call.method().name().equals("put")
						&& call.method().descriptor().equals("(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;")) {
					collector.namedTerms.put(call.arguments().get(0), call.arguments().get(1));
					collector.uniqueTerms.add(dep);
				}
			}
		} else if (mvcArg.type()
				.matches((Predicate<Class>) List.class::isAssignableFrom)) {
			// elements added to the list, all under the parameter name
			collector = new ParamCollector();
			// A single literal key carries every element; it goes into orderedTerms so it is still
			// emitted as a statement before its use.
			CookieHandle keyLiteral = writer.literal(mvcKey);
			collector.orderedTerms.add(keyLiteral);
			collector.uniqueTerms.add(mvcArg);
			for (Expression dep : allDeps) {
				MatcherExpression call;
				if (dep instanceof MethodCall && (call = (MethodCall) dep).receiver().equals(mvcArg)
						&& call.method().name().equals("add")
						&& call.method().descriptor().equals("(Ljava/lang/Object;)Z")) {
					collector.namedTerms.put(keyLiteral, call.arguments().get(0));
					collector.uniqueTerms.add(dep);
				}
			}
		} else if (mvcArg.type()
				.matches((Predicate<Class>) String.class::isAssignableFrom)) {
			collector = new ParamCollector();
			// Scalar parameters that are not required add nothing; the argument is also not
			// consumed, so its statements stay.
			if (mvcValue.required) {
				Expression name = addTo(writer.literal(mvcKey),
						orderedDeps);
				collector.namedTerms
						.put(name, mvcArg);
			}
		} else if (mvcArg.type().matches((Predicate<Class>) Class::isPrimitive)) {
			// Primitive values are converted with the String.valueOf overload for their own type.
			collector = new ParamCollector();
			if (mvcValue.required) {
				Expression name = addTo(writer.literal(mvcKey),
						orderedDeps);

				// String.valueOf has no byte or short overload, those go through int
				Expression strValue = addTo(writer
						.invokeStatic(String.class, "valueOf",
								"("
										+ (!mvcArg.type().equals(
												ModelAttributeNames.BYTE)
												&& !mvcArg.type().equals(
														ModelAttributeNames.SHORT)
																? ModelAttributeNames.descriptor(
																		mvcArg.type())
																: "I")
										+ ")Ljava/lang/String;",
								new Expression[] { mvcArg }),
						orderedDeps);
				collector.namedTerms.put(name, strValue);
			}
		} else {
			// Any other type is converted through String.valueOf(Object).
			collector = new ParamCollector();
			if (mvcValue.required) {
				Expression name = addTo(writer.literal(mvcKey),
						orderedDeps);

				Expression strValue = addTo(writer.invokeStatic(String.class, "valueOf",
						"(Ljava/lang/Object;)Ljava/lang/String;", new Expression[] { mvcArg }),
						orderedDeps);
				collector.namedTerms.put(name, strValue);
			}
		}
		// Absorbed statements are marked before the ordered terms are appended.
		addAllTo(collector.uniqueTerms, consumed);
		addAllTo(collector.orderedTerms, orderedDeps);

		// Each distinct key gives one addParam call with all of its collected values in one String
		// array; the builder is rebound each time, so the calls are chained.
		for (Map.Entry<Expression,
				Collection<Expression>> entry : collector
						.namedTerms
						.asMap()
						.entrySet()) {
			Expression name = entry.getKey().toLocal();
			Expression value = addTo(
					writer.newArray(
							ModelAttributeNames.STRING, (List<Expression>) entry.getValue()),
					orderedDeps);
			builder = addTo(bodyBuilder.addParam(builder, writer, name, value),
					orderedDeps);
		}
	}

	// dependencies not consumed by a parameter are kept as plain statements
	for (Expression rParam : orderedDeps) {
		// Kept in orderedDeps order; the generated arrays and addParam calls are not in consumed,
		// so they are emitted too.
		if (!consumed.contains(rParam)) {
			addTo(rParam, statements);
		}
	}
	cb.addStatements(new StatementBlock(statements));

	return builder;
}

  /**
   * Returns empty for a String, since the caller then uses the value itself; otherwise it returns
   * a String.valueOf call, with byte and short going through the int overload.
   */
  public static Optional<Expression> toStringCall(
      Expression value,
      ClassLoaderTypes classLoader) {

    if (value.type().matches((Predicate<Class>) String.class::isAssignableFrom)) {
      return Optional.empty();
    }
    TestWriter writer = TestWriters.forTypes(classLoader);
    if (value.type().matches((Predicate<Class>) Class::isPrimitive)) {
      return Optional.of(writer.invokeStatic(
          String.class,
          "valueOf",
          "("
              + (!value.type().equals(ModelAttributeNames.BYTE) && !value.type().equals(ModelAttributeNames.SHORT) ? ModelAttributeNames
                  .descriptor(value.type())
                  : "I") + ")Ljava/lang/String;",
          new Expression[] { value }));
    }
    return Optional.of(writer.invokeStatic(
        String.class,
        "valueOf",
        "(Ljava/lang/Object;)Ljava/lang/String;",
        new Expression[] { value }));
  }

  /**
   * Looks up a header value; a non-simple target is asked for as a String, and the HeaderName
   * details mark the query as a header. Returns null when the provider has no value.
   */
  @Nullable
  public static ObjectProviderResult findCandidate(
      String headerName,
      TypeFactory target,
      ResultMatcherSettings resultSettings,
      int mutIdx,
      ExecutableInvocation mut) {
    TypeFactory paramKey = ModelAttributeNames.isSimple(target)
        ? target : ModelAttributeNames.STRING;
    Optional<ObjectProviderResult> theSolution = resultSettings.provideObject(paramKey,
        ProviderContext.<ProviderContext>builder(mutIdx, mut)
            .setParameterName(headerName)
            .setParameterDetails(new HeaderName(headerName))
            .build());

    // Any value found must be an immediate; with assertions off, this is not checked.
    assert !theSolution.isPresent()
        || theSolution.get()
            .term()
            .expression() instanceof CookieHandle : "Candidate value is not an immediate";

    return theSolution.orElse(null);
  }

  /**
   * Appends the value and returns it, so a new expression can be recorded and used in one step.
   */
  private static Expression addTo(
      Expression value,
      Collection<Expression> invokedMethod) {

    invokedMethod.add(value);
    return value;
  }

  /**
   * Appends each element in the source's iteration order.
   */
  static void addAllTo(
      Collection<? extends Expression> calledMethods,
      Collection<Expression> allMethods) {

    calledMethods.forEach(m -> addTo(m, allMethods));
  }
}
