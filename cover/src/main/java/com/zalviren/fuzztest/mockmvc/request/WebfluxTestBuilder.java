/*
 * Rewrites a generated test that calls a reactive controller method directly into a WebTestClient
 * request chain that checks the response. applyWebfluxKind must have been applied to the
 * TestMethodInfo first, because buildTest rejects any configuration whose kind is not the Webflux
 * kind. buildTest binds the controller parameters through ControllerParamBinder and threads one
 * request-builder expression through buildUrl, addSessionAttributes, addCookies and
 * addPathVariables, each returning the extended chain. It then appends exchange, an OK status
 * expectation, returnResult with the Flux or Mono element class, getResponseBody and blockFirst.
 * The values sent in the request are the argument expressions of the original controller call,
 * which is removed from the test.
 */
package com.zalviren.fuzztest.mockmvc.request;

import com.zalviren.cover.commons.framework.Reactor;
import com.zalviren.cover.spring.BeanDependency;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.spring.SpringTestConfig;
import com.zalviren.cover.spring.lite.TestMethodInfo;
import com.zalviren.fuzztest.generator.TestUtils;
import com.zalviren.fuzztest.spring.replay.WebTestClientCalls;
import com.zalviren.fuzztest.binding.params.CookieParam;
import com.zalviren.fuzztest.binding.params.PlainParam;
import com.zalviren.fuzztest.binding.params.ScalarParam;
import com.zalviren.fuzztest.binding.params.WildcardParam;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.step.DeclaredFieldStep;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.signature.model.TypeExpr;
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
  private final WebTestClientCalls webTestClientCalls;
  private final SpringProxy springProxy;

  public WebfluxTestBuilder(
      final TestMethodInfo config,
      final EndpointSpec endpoint,
      final WebTestClientCalls webTestClientCalls,
      final SpringProxy springProxy) {
    this.config = config;
    this.endpoint = endpoint;
    this.webTestClientCalls = webTestClientCalls;
    this.springProxy = springProxy;
  }

  /**
   * Mutates and returns the same TestMethodInfo: it sets the Webflux test kind and adds an
   * autowired WebTestClient dependency with no bean name.
   */
  public static TestMethodInfo applyWebfluxKind(
      final TestMethodInfo testMethod, final WebTestClientCalls mocks) {
    final BeanDependency webTestClientMock =
        BeanDependency.create((TypeExpr) mocks.webTestClientClass(), null);
    testMethod.setTestKind(SpringTestConfig.TestKind.WEBFLUX_TEST_KIND);
    testMethod.getAutowiredDependencies().add(webTestClientMock);
    return testMethod;
  }

  public TestCase buildTest(TestCase test) {
    if (!this.config.getTestKind().equals(SpringTestConfig.TestKind.WEBFLUX_TEST_KIND)) {
      throw new IllegalArgumentException(
          "DI attribute should be Webflux for reactive controller tests");
    }
    // The direct controller call supplies the argument expressions reused in the request and the
    // return type whose element class is checked.
    final MatcherExpression call = test.getCall();
    final ExecutableInvocation setupCall = call.executable();
    final TypeFactory oldReturnType = call.type();

    TestUtils.applyEntries(test, config.getAssignments());
    final TestCaseWriter newTest = TestCaseWriter.extend(test);
    // The client is the test's autowired WebTestClient field, the configuration's unnamed bean;
    // every request call is chained from it.
    Expression client = new DeclaredFieldStep((TypeInfo) webTestClientCalls.webTestClientClass(), null);

    // Pick the request builder for the HTTP method.
    ExecutableInvocation webClientBuilderCall;
    // The HTTP method is compared case-sensitively against lower-case names, so "GET" or any other
    // method name reaches the exception below.
    if (endpoint.httpMethod.equals("get")) {
      webClientBuilderCall = webTestClientCalls.getCall();
    } else if (endpoint.httpMethod.equals("post")) {
      webClientBuilderCall = webTestClientCalls.postCall();
    } else if (endpoint.httpMethod.equals("delete")) {
      webClientBuilderCall = webTestClientCalls.deleteCall();
    } else if (endpoint.httpMethod.equals("patch")) {
      webClientBuilderCall = webTestClientCalls.patchCall();
    } else if (endpoint.httpMethod.equals("put")) {
      webClientBuilderCall = webTestClientCalls.putCall();
    } else {
      throw new IllegalArgumentException(
          "Method "
              + endpoint.httpMethod
              + " not handled yet");
    }

    final MatcherExpression webClientBuilder =
        newTest.invoke(webClientBuilderCall, client, new Expression[0]);

    // Parameter names come from the Spring constructor for the same executable, so they line up by
    // position with the call's parameters.
    final ResolvedCallData controllerParameters =
        ControllerParamBinder.bindParameters(
            setupCall,
            springProxy
                .getSpringConstructor()
                .getControllerMethodParameterNamesAndDefaultValues(setupCall.executable()),
            this.springProxy);

    // Each step takes the previous step's expression, so this order fixes the chain: uri, then
    // body, then headers, then cookies.
    final MatcherExpression urlTemplateArguments =
        buildUrl(webClientBuilder, call, newTest, controllerParameters);
    final MatcherExpression requestWithSessionAttrs =
        addSessionAttributes(controllerParameters, call, newTest, urlTemplateArguments);
    final MatcherExpression requestWithCookies =
        addCookies(controllerParameters, call, newTest, requestWithSessionAttrs);
    final MatcherExpression requestWithPathVariables =
        addPathVariables(controllerParameters, call, newTest, requestWithCookies);

    final MatcherExpression exchange =
        newTest.invoke(this.webTestClientCalls.exchangeCall(), requestWithPathVariables, new Expression[0]);

    // Assert that call to exchange is OK.

    final MatcherExpression statusEquals =
            newTest.invoke(webTestClientCalls.expectStatusCall(), exchange, new Expression[0]);
    // The isOk expectation is the receiver of returnResult, so the status check runs before the
    // body is read.
    final MatcherExpression resultIsOk =
        newTest.invoke(webTestClientCalls.isOkCall(), statusEquals, new Expression[0]);

    final TypeFactory flux = oldReturnType;
    final Optional<TypeFactory> fluxTypeParam;
    // A return type that is not a TirMethod, or not Flux or Mono, leaves this empty and makes the
    // orElseThrow below throw IllegalArgumentException with no message.
    if (!(flux instanceof TirMethod)) {
      fluxTypeParam = Optional.empty();
    } else {
      final TirMethod result = (TirMethod) flux;
      final boolean isFlux =
          Arrays.asList(
                  Reactor.FLUX.getQualifiedClassName(),
                  Reactor.MONO.getQualifiedClassName())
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
    // java.util.List, loaded with Class.forName (written as its class literal) and cast to the
    // Class of the element, which returnResult takes.
    final CookieHandle expectedFluxType = newTest.literal(fluxParam.erasure().qualifiedName());
    final Expression expectedMethodCall = newTest.cast(TirMethod.of(Class.class, fluxParam),
        newTest.invokeStatic(ModelAttributeNames.forName(), new Expression[] {expectedFluxType}));

    // returnResult is typed with the element type and receives the Class expression built above.
    final MatcherExpression expectedFluxCall =
        newTest.invoke(this.webTestClientCalls.returnResultCall(fluxParam), resultIsOk, new Expression[] {expectedMethodCall});

    final MatcherExpression responseBody =
        newTest.invoke(this.webTestClientCalls.getResponseBodyCall(fluxParam), expectedFluxCall, new Expression[0]);
    // The test asserts on the body: its first element.
    final MatcherExpression assertContent =
        newTest.invoke(this.webTestClientCalls.blockFirstCall(fluxParam), responseBody, new Expression[0]);

    // The direct controller call is dropped; its argument expressions are already referenced by
    // the request chain.
    newTest.removeCall(call);

    // blockFirst's result is the only expression passed to buildFor.
    final TestCase controllerTest =
        newTest.buildFor(setupCall, Collections.singletonList(assertContent));
    // Bind the configuration to the test.
    controllerTest.frameworks().add(this.config);
    return controllerTest;
  }

  /**
   * Without scalar parameters the literal path is the URI template. Otherwise, for path "/items"
   * and scalars q and page, the code builds fromPath("/items").queryParam("q", (Object)
   * arg).queryParam("page", (Object) arg).build().toUriString(). Query parameters follow the map's
   * iteration order.
   */
  private MatcherExpression buildUrl(
      final MatcherExpression webClientBuilder,
      final MatcherExpression call,
      final TestWriter test,
      ResolvedCallData params) {
    final String path = this.endpoint.path;
    final String fullPath = path;

    final Map<String, ScalarParam> paths = params.bindingsByName;

    // URI stuff
    final CookieHandle pathHandle = test.literal(fullPath);

    final Expression urlTemplateArguments;
    if (paths.isEmpty()) {
      urlTemplateArguments = pathHandle;
    } else {
      MatcherExpression builder =
          test.invokeStatic(this.webTestClientCalls.fromPathCall(), new Expression[] {pathHandle});
      for (final Map.Entry<String, ScalarParam> entry : paths.entrySet()) {
        Expression argRandomInstance =
            call.arguments().get(entry.getValue().index);
        builder =
            test.invoke(
                this.webTestClientCalls.queryParamCall(),
                builder,
                new Expression[] {
                  test.literal(entry.getKey()),
                  test.cast(ModelAttributeNames.OBJECT, new Expression[] {argRandomInstance})
                });
      }
      builder = test.invoke(this.webTestClientCalls.buildCall(), builder, new Expression[0]);
      urlTemplateArguments = test.invoke(this.webTestClientCalls.toUriStringCall(), builder, new Expression[0]);
    }
    // uri gets the template plus one extra argument, the integer 0 cast to Object.
    return test.invoke(
            this.webTestClientCalls.uriCall(),
            webClientBuilder,
            new Expression[] {
              urlTemplateArguments,
              test.castTerm(ModelAttributeNames.OBJECT, test.intLiteral(0))
            });
  }

  /**
   * When at least one body exists, contentType with APPLICATION_JSON is chained once, followed by
   * one body(value, Class) call for each body.
   */
  private MatcherExpression addSessionAttributes(
      final ResolvedCallData controllerParameters,
      final MatcherExpression call,
      final TestWriter test,
      MatcherExpression port) {
    final List<PlainParam> sessionAttrs = controllerParameters.sessionAttributes;
    if (!sessionAttrs.isEmpty()) {
      port =
          test.invoke(
              this.webTestClientCalls.contentTypeCall(),
              port,
              new Expression[] {test.staticField(this.webTestClientCalls.mediaTypeClass(), "APPLICATION_JSON", true)});

      for (final PlainParam sessionAttr : sessionAttrs) {
        Expression sessionObject =
            call.arguments().get(sessionAttr.index);
        // A body that is a publisher already (@RequestBody Mono<...> or Flux<...>) is sent as it
        // is, with the class of its element; any other body is wrapped in a Mono.
        final boolean isPublisher =
            Arrays.asList(Reactor.FLUX.getQualifiedClassName(), Reactor.MONO.getQualifiedClassName())
                .contains(sessionAttr.target.runtimeClass().get().getName());
        final Expression setValue = isPublisher ? sessionObject
            : test.invokeStatic(
                this.webTestClientCalls.constantCall(sessionObject.type()), new Expression[] {sessionObject});
        // The Class is loaded by name: for a publisher it uses the erased name of its first type
        // argument, otherwise the body's runtime class name.
        final MatcherExpression valueClass =
            test.invokeStatic(
                ModelAttributeNames.forName(),
                new Expression[] {test.literal(isPublisher
                    ? sessionAttr.target.typeArguments()[0].erasure().qualifiedName()
                    : sessionAttr.target.runtimeClass().get().getName())});
        port = test.invoke(this.webTestClientCalls.bodyCall(), port, new Expression[] {setValue, valueClass});
      }
    }
    return port;
  }

  private MatcherExpression addCookies(
      final ResolvedCallData controllerParameters,
      final MatcherExpression call,
      final TestWriter test,
      MatcherExpression port) {
    // Iterates result.annotations, which ControllerParamBinder fills with request-header
    // parameters. Each becomes a header call with the parameter name and the argument cast to
    // String.
    for (final WildcardParam cookie : controllerParameters.annotations) {
      final Expression cookieValueParam =
          call.arguments().get(cookie.index);
      final Expression asString =
          test.cast(ModelAttributeNames.STRING, new Expression[] {cookieValueParam});
      port =
          test.invoke(this.webTestClientCalls.headerCall(), port, new Expression[] {test.literal(cookie.value), asString});
    }
    return port;
  }

  private MatcherExpression addPathVariables(
      final ResolvedCallData controllerParameters,
      final MatcherExpression controllerCall,
      final TestWriter test,
      MatcherExpression port) {

    // Iterates result.pathVariables, which holds the CookieParam entries. Each becomes a cookie
    // call with its name and the argument expression, which is not cast.
    for (final CookieParam pathVariable : controllerParameters.pathVariables) {
      final Expression pathVariableParam =
          controllerCall.arguments().get(pathVariable.index);
      port =
          test.invoke(
              this.webTestClientCalls.cookieCall(),
              port,
              new Expression[] {test.literal(pathVariable.name), pathVariableParam});
    }
    return port;
  }
}
