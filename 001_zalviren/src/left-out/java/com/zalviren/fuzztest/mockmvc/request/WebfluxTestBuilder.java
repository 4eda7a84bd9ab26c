package com.zalviren.fuzztest.mockmvc.request;

import com.zalviren.cover.commons.adt.Lists;
import com.zalviren.cover.commons.types.KnownTypes;
import com.zalviren.cover.spring.proxy.InjectedDependency;
import com.zalviren.cover.spring.proxy.SpringLiteProxy;
import com.zalviren.cover.spring.proxy.TestMethodInfo;
import com.zalviren.fuzztest.generator.TestUtils;
import com.zalviren.fuzztest.spring.replay.WebTestClientCalls;
import com.zalviren.fuzztest.binding.params.CookieParam;
import com.zalviren.fuzztest.binding.params.ObjectParam;
import com.zalviren.fuzztest.binding.params.PlainParam;
import com.zalviren.fuzztest.binding.params.ScalarParam;
import com.zalviren.fuzztest.binding.params.WildcardParam;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.expr.ops.CastTerm;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.term.core.Term;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.type.node.ReferenceType;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class WebfluxTestBuilder {
  private final TestMethodInfo config;
  private final EndpointSpec endpoint;
  private final WebTestClientCalls termFactory;
  private final SpringLiteProxy paramResolver;

  public WebfluxTestBuilder(
      final TestMethodInfo config,
      final EndpointSpec endpoint,
      final WebTestClientCalls mockEntities,
      final SpringLiteProxy paramResolver) {
    this.config = config;
    this.endpoint = endpoint;
    this.termFactory = mockEntities;
    this.paramResolver = paramResolver;
  }

  /**
   * The kind is set on the object passed in; the WebTestClient dependency is appended after the
   * existing dependencies.
   */
  public static TestMethodInfo applyWebfluxKind(
      final TestMethodInfo testMethod, final WebTestClientCalls mocks) {
    final InjectedDependency webTestClientMock =
        InjectedDependency.of(mocks.webTestClientClass(), null);
    testMethod.setKind(TestMethodInfo.Kind.WEBFLUX_TEST_KIND);
    return testMethod.withDependencies(
        Lists.concat(testMethod.getDependencies(), new InjectedDependency[] {webTestClientMock}));
  }

  public TestCase buildTest(TestCase test) {
    // Only configurations prepared by applyWebfluxKind are accepted.
    if (!this.config.getKind().equals(TestMethodInfo.Kind.WEBFLUX_TEST_KIND)) {
      throw new IllegalArgumentException(
          "DI attribute should be Webflux for reactive controller tests");
    }
    // Bind the configuration to the test.
    test.setConfigurations(Collections.singletonList(this.config));
    final MatcherExpression call = test.getCall();
    final ExecutableInvocation setupCall = call.executable();
    final TypeFactory oldReturnType = call.type();

    final TestCaseWriter newTest = TestCaseWriter.forTest(test);
    // The client variable is declared before any request statement, because every request call is
    // chained from it.
    Term client =
        ((Term) newTest.declareVariable((TypeFactory) termFactory.webTestClientClass(), (String) null))
            .reference();

    TestUtils.applyEntries(test, config.entries());

    // Pick the request builder for the HTTP method.
    ExecutableInvocation webClientBuilderCall;
    // The comparison is case-sensitive, so only lowercase method names match.
    if (endpoint.httpMethod.equals("get")) {
      webClientBuilderCall = termFactory.get();
    } else if (endpoint.httpMethod.equals("post")) {
      webClientBuilderCall = termFactory.post();
    } else if (endpoint.httpMethod.equals("delete")) {
      webClientBuilderCall = termFactory.delete();
    } else if (endpoint.httpMethod.equals("patch")) {
      webClientBuilderCall = termFactory.patch();
    } else if (endpoint.httpMethod.equals("put")) {
      webClientBuilderCall = termFactory.put();
    } else {
      throw new IllegalArgumentException(
          "Method "
              + endpoint.httpMethod
              + " not handled yet");
    }

    final MatcherExpression webClientBuilder =
        newTest.invoke(webClientBuilderCall, client, new Term[0]).toVariable();

    final ResolvedCallData controllerParameters =
        ControllerParamBinder.bindParameters(
            setupCall,
            paramResolver
                .objectConstructor()
                .getControllerMethodParameterNamesAndDefaultValues(setupCall.executable()),
            this.paramResolver);

    // The request chain is built in a fixed order: URI and query, JSON body, headers, cookies,
    // then exchange; each step takes the previous step's result.
    final MatcherExpression urlTemplateArguments =
        buildUrl(webClientBuilder, call, newTest, controllerParameters);
    final MatcherExpression requestWithSessionAttrs =
        addSessionAttributes(controllerParameters, call, newTest, urlTemplateArguments);
    final MatcherExpression requestWithCookies =
        addCookies(controllerParameters, call, newTest, requestWithSessionAttrs);
    final MatcherExpression requestWithPathVariables =
        addPathVariables(controllerParameters, call, newTest, requestWithCookies);

    final MatcherExpression exchange =
        newTest.invoke(this.termFactory.exchange(), requestWithPathVariables, new Term[0])
            .toVariable();

    // Assert that call to exchange is OK.

    final MatcherExpression statusEquals =
            newTest.invoke(termFactory.expectStatus(), exchange, new Term[0]).toVariable();
    final MatcherExpression resultIsOk =
        newTest.invoke(termFactory.isOk(), statusEquals, new Term[0]).toVariable();

    final TypeFactory flux = oldReturnType;
    final Optional<TypeFactory> fluxTypeParam;
    // The controller must return a Flux or Mono with one type argument; otherwise an
    // IllegalArgumentException is thrown after the request statements have already been written.
    if (!(flux instanceof TirMethod)) {
      fluxTypeParam = Optional.empty();
    } else {
      final TirMethod result = (TirMethod) flux;
      final boolean isFlux =
          Arrays.asList(
                  KnownTypes.FLUX.getQualifiedClassName(),
                  KnownTypes.MONO.getQualifiedClassName())
              .contains(((ReferenceType) result).getJavaClass().getName());
      if (!isFlux) {
        fluxTypeParam = Optional.empty();
      } else {
        assert ((TypeFactory) result).typeArguments().length == 1 : "Flux type should have one subterm";
        fluxTypeParam = Optional.of(((TypeFactory) result).typeArguments()[0]);
      }
    }
    final TypeFactory fluxParam =
        fluxTypeParam.orElseThrow(IllegalArgumentException::new);

    // The erased name is used, so for a Mono of List of String the expected class is
    // java.util.List, loaded with Class.forName.
    final CookieHandle expectedFluxType = newTest.literal(fluxParam.erasure().qualifiedName());
    final MatcherExpression expectedMethodCall =
        newTest.invokeStatic(ModelAttributeNames.forName(), new Term[] {expectedFluxType});

    final MatcherExpression expectedFluxCall =
        newTest.invoke(this.termFactory.expectBody(fluxParam), resultIsOk, new Term[] {expectedMethodCall});

    final MatcherExpression assertContent =
        newTest.invoke(this.termFactory.bodyResult(fluxParam), expectedFluxCall, new Term[0]);

    // The direct controller call is removed; the HTTP exchange takes its place in the test.
    newTest.removeCall(call);

    return newTest.finish(setupCall, Collections.singletonList(assertContent));
  }

  private MatcherExpression buildUrl(
      final MatcherExpression webClientBuilder,
      final MatcherExpression call,
      final TestWriter test,
      ResolvedCallData params) {
    final String path = this.endpoint.path;
    final String fullPath = path;

    // Scalar parameters from bindingsByName become query parameters, in the map's iteration order.
    final Map<String, ScalarParam> paths = params.bindingsByName;

    // URI stuff
    final CookieHandle pathHandle = test.literal(fullPath);

    final Term urlTemplateArguments;
    // With no scalar parameters the path literal is used as is and no UriComponentsBuilder is
    // created.
    if (paths.isEmpty()) {
      urlTemplateArguments = pathHandle;
    } else {
      MatcherExpression builder =
          test.invokeStatic(this.termFactory.uriBuilder(), new Term[] {pathHandle});
      for (final Map.Entry<String, ScalarParam> entry : paths.entrySet()) {
        Term argRandomInstance =
            call.arguments().get(entry.getValue().index);
        builder =
            test.invoke(
                this.termFactory.queryParam(),
                builder,
                new Term[] {
                  test.literal(entry.getKey()),
                  test.cast(ModelAttributeNames.OBJECT, new Term[] {argRandomInstance})
                });
      }
      builder = test.invoke(this.termFactory.build(), builder, new Term[0]);
      urlTemplateArguments = test.invoke(this.termFactory.toUriString(), builder, new Term[0]);
    }
    return test.invoke(
            this.termFactory.uri(),
            webClientBuilder,
            new Term[] {
              urlTemplateArguments,
              test.castTerm(ModelAttributeNames.OBJECT, test.intLiteral(0))
            })
        .toVariable();
  }

  private MatcherExpression addSessionAttributes(
      final ResolvedCallData controllerParameters,
      final MatcherExpression call,
      final TestWriter test,
      MatcherExpression port) {
    final List<ObjectParam> sessionAttrs = controllerParameters.sessionAttributes;
    // The JSON content type is set once, and only when at least one body parameter exists; each
    // body is then added to the chain in turn.
    if (!sessionAttrs.isEmpty()) {
      port =
          test.invoke(
              this.termFactory.contentType(),
              port,
              new Term[] {test.staticField(this.termFactory.mediaTypeClass(), "APPLICATION_JSON", true)});

      for (final PlainParam sessionAttr : sessionAttrs) {
        Term sessionObject =
            call.arguments().get(sessionAttr.index);
        final MatcherExpression setValue =
            test.invokeStatic(
                this.termFactory.publisherFor(sessionObject.type()), new Term[] {sessionObject});
        final MatcherExpression valueClass =
            test.invokeStatic(
                ModelAttributeNames.forName(),
                new Term[] {test.literal(sessionAttr.target.runtimeClass().get().getName())});
        port = test.invoke(this.termFactory.body(), port, new Term[] {setValue, valueClass});
      }
    }
    return port;
  }

  private MatcherExpression addCookies(
      final ResolvedCallData controllerParameters,
      final MatcherExpression call,
      final TestWriter test,
      MatcherExpression port) {
    // Header name comes from WildcardParam.value; the argument is cast to String.
    for (final WildcardParam cookie : controllerParameters.annotations) {
      final Term cookieValueParam =
          call.arguments().get(cookie.index);
      final CastTerm asString =
          test.cast(ModelAttributeNames.STRING, new Term[] {cookieValueParam});
      port =
          test.invoke(this.termFactory.header(), port, new Term[] {test.literal(cookie.value), asString});
    }
    return port;
  }

  private MatcherExpression addPathVariables(
      final ResolvedCallData controllerParameters,
      final MatcherExpression controllerCall,
      final TestWriter test,
      MatcherExpression port) {

    // Each cookie parameter is sent under CookieParam.value, with the controller argument at its
    // index.
    for (final CookieParam pathVariable : controllerParameters.pathVariables) {
      final Term pathVariableParam =
          controllerCall.arguments().get(pathVariable.index);
      port =
          test.invoke(
              this.termFactory.cookie(),
              port,
              new Term[] {test.literal(pathVariable.value), pathVariableParam});
    }
    return port;
  }
}
