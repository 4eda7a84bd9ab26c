/*
 * Replays an assembled Spring controller test up to its act step, reads the recorded response, and
 * rebuilds the test with a chain of andExpect calls asserting what was observed. Those calls cover
 * the status, then either the model size and non-null attribute names or the content type and
 * body, then the view name, each cookie, and the forwarded and redirected URLs. Before the replay,
 * when an argument is a ControllerMethodRef, it checks that the application context can be created
 * and turns property lookup failures into a user-facing message. Every generated call goes through
 * one TestCaseWriter, using isolated types from the proxy and JVM method descriptors.
 * addExpectation links each matcher onto the previous expression, so the order of calls decides
 * the order of the chain.
 */
package com.zalviren.fuzztest.spring.replay;

import com.zalviren.cover.codegen.context.ClassContext;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.Reflections;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.limitation.SpringValueLookupMessage;
import com.zalviren.cover.spring.lite.ControllerMethodRef;
import com.zalviren.cover.spring.mvc.ControllerNames;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.spring.context.TestCaseBuilder;
import com.zalviren.cover.spring.context.TestContextFactory;
import com.zalviren.cover.spring.lite.TestMethodInfo;
import com.zalviren.fuzztest.generator.AssertionAdder;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.fuzztest.shared.proxy.PropertyResolveException;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.fuzztest.shared.proxy.spring.Cookie;
import com.zalviren.fuzztest.shared.proxy.spring.HttpStatus;
import com.zalviren.fuzztest.shared.proxy.spring.ReplayResults;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.ast.call.ResultActionExpression;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.execution.ExecutionResult;
import com.zalviren.tir.replay.ReplayRunner;
import com.zalviren.tir.replay.scenario.TestScenario;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.types.model.jvm.MatcherType;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Instances come only from create, which reads the soft per-method timeout and the message
 * formatter from the session configuration.
 */
public class MockMvcAssertionBuilder implements AssertionAdder {

  private static final Logger log = LoggerFactory.getLogger(MockMvcAssertionBuilder.class);

  /**
   * Soft per-method timeout in milliseconds, passed to ReplayRunner.run as the limit for replaying
   * arrange and act.
   */
  private final long timeoutMillis;
  /**
   * Wraps the user class loader, whose loader is handed to TestCaseBuilder when the replay
   * scenario is built.
   */
  private final ClassLoaderTypes serializer;
  /**
   * Supplies the class loader for context creation, the isolated Spring types used in every
   * generated call, and the factories that decode the replayed response.
   */
  private final SpringProxy proxy;
  private final MessageFormatter messageFormatter;

  private MockMvcAssertionBuilder(
      long timeoutMillis,
      ClassLoaderTypes serializer,
      SpringProxy proxy,
      MessageFormatter messageFormatter) {
    this.timeoutMillis = timeoutMillis;
    this.serializer = serializer;
    this.proxy = proxy;
    this.messageFormatter = messageFormatter;
  }

  /** Create a new builder. */
  public static MockMvcAssertionBuilder create(final FuzzTestSession session) {
    // This check runs only with JVM assertions enabled; without them a null proxy would be stored
    // unchecked.
    assert Objects.nonNull(session.getSpringProxy()) : "Expected non-null Spring Lite proxy";
    // The soft timeout is cut to whole milliseconds, e.g. a 2.5-second timeout becomes 2500.
    return new MockMvcAssertionBuilder(
        session
            .getConfiguration()
            .getPerMethodTimeouts()
            .getSoftTimeout()
            .toMillis(),
        new ClassLoaderTypes(session.getUserClassLoader()),
        session.getSpringProxy(),
        session.getConfiguration().getMessageFormatter());
  }

  /**
   * Returns a new test and does not modify original, except that the original message is carried
   * over. Any replay failure is reported by throwing, so callers get either a fully asserted test
   * or an exception.
   */
  @Override
  public TestCase addAssertions(
      final TestCase original, ResultMatcherSettings settings, SpringProxy springLiteProxy) {

    // VALIDATION STEP:
    // Before executing the test case to generate assertions we should create the test context
    // that will be needed to load the app. If this throws an exception, we catch it and produce
    // a message that will be displayed to the user.
    Optional<?> ref =
        original
            .getArguments()
            .stream()
            .filter(arg -> arg instanceof ControllerMethodRef)
            .findFirst();

    // Context validation runs only when some argument is a ControllerMethodRef; otherwise it is
    // skipped entirely.
    if (ref.isPresent()) {
      try {
        // The context is created only to prove it can be, and it is discarded afterwards.
        ApplicationContext context =
            TestContextFactory.createContext(
                proxy,
                original.getSetup(),
                original.getMethodUnderTest().getOwner().getName(),
                proxy.getClassLoader());
        assert Objects.nonNull(context) : "Expected non-null test context";
      } catch (PropertyResolveException exception) {
        TestMethodInfo controllerMethodRef = (TestMethodInfo) ref.get();
        // An unresolvable property becomes a BaseException carrying the field text and the
        // controller class and method names, so the user sees which value lookup failed.
        throw new BaseException(
            new SpringValueLookupMessage(
                exception.getFieldStringRepresentation(),
                ControllerNames.className(controllerMethodRef.getControllerClass()),
                ControllerNames.methodName(controllerMethodRef.getControllerMethod())));
      }
    }

    // Replay the test case with the assembled request method.
    // Rejects any test cases which don't replay correctly.
    // We execute only the Arrange + Act, since the assertions are what we're interested in!
    TestCase test = original;
    // The owner type is cast to MatcherType to get the descriptor for its ClassContext, so an
    // owner of any other type fails with ClassCastException here.
    TestScenario assembledScenario =
        new TestCaseBuilder(proxy, serializer.getClassLoader(), messageFormatter)
            .build(
                test.getTestClass(),
                test.getArguments(),
                test.getMethodUnderTest().getOwnerType(),
                new ClassContext(((MatcherType) test
                  .getMethodUnderTest()
                  .getOwnerType())
                    .getDescriptor()));
    // The limit passed is one past the act index, e.g. 4 for an act at index 3, so the act
    // statement itself is inside the replayed range.
    ExecutionResult result =
        ReplayRunner.run(
            test,
            test.getActIndex() + 1,
            assembledScenario,
            ReplayRunner.Phase.FOR_ACT,
            false,
            false,
            false,
            timeoutMillis);

    // The checks run in order: incomplete replay, then the method under test not being reached,
    // then a thrown exception. Only a completed call that returned reaches the code that builds
    // the assertions.
    if (!result.isCompleted()) {
      throw new RuntimeException("Test replay: unable to execute the arrange + act sections");
    } else if (!result.methodCalled) {
      throw new RuntimeException("Test replay: method under test was not called");
    } else if (result.threwException()) {
      throw new RuntimeException(
          "Test replay: arrange + act threw exception: " + result.exception.getMessage());
    }
    // Checked only with assertions enabled; after the three rejections above, the result is
    // expected to hold a return.
    assert result.hasReturned() : "Execution result inconsistent";

    // The raw controller response becomes ReplayResults, the source of every value asserted below.
    ReplayResults actualResponse =
        proxy.getSpringFactories().getReplayResultsFromControllerResponse(result.response);

    // The writer starts from the test's writer config and class, then takes the static context, a
    // copy of the test, and the class context, in that order.
    TestCaseWriter w = TestCaseWriter.create(test.getWriterConfig());
    w.setTestClass(test.getTestClass());

    // Copy over all the "static context" i.e. the parts of the test that don't change
    w.addContext(test.getStaticContext());
    w.copyFrom(test);
    w.addContext(test.getClassContext());

    // The act result is the receiver of the first andExpect; every later expectation chains onto
    // the previous one instead.
    MatcherExpression assertTarget = test.getActResult();

    // Perform the initial status code assertions to check the response status
    Expression assertion =
        w.invokeStatic(
            proxy.getIsolatedTypes().MockMvcResultMatchers(),
            "status",
            "()Lorg/springframework/test/web/servlet/result/StatusResultMatchers;");

    MatcherExpression statusMatcher;

    // If we have a wrapper for the specific status code, we use that in preference to just checking
    // the plain number
    Optional<HttpStatus> maybeSpecificStatus =
        proxy.getSpringFactories().httpStatusOfStatusCode(actualResponse.getStatus());

    // An empty name means that no named matcher applies. For example, a status mapped to OK gives
    // isOk(), while no mapping or any constant outside the seven listed leaves it empty.
    String specificStatusName = "";
    if (maybeSpecificStatus.isPresent()) {
      HttpStatus specificStatus = maybeSpecificStatus.get();
      switch (specificStatus) {
        case OK:
          {
            specificStatusName = "isOk";
            break;
          }
        case FOUND:
          {
            specificStatusName = "isFound";
            break;
          }
        case CREATED:
          {
            specificStatusName = "isCreated";
            break;
          }
        case ACCEPTED:
          {
            specificStatusName = "isAccepted";
            break;
          }
        case FORBIDDEN:
          {
            specificStatusName = "isForbidden";
            break;
          }
        case NOT_FOUND:
          {
            specificStatusName = "isNotFound";
            break;
          }
        case NO_CONTENT:
          {
            specificStatusName = "isNoContent";
            break;
          }
        // Resetting to empty sends every unlisted status to the numeric is(int) matcher.
        default:
          {
            specificStatusName = "";
            break;
          }
      }
    }
    // A named matcher takes no arguments and is called on status(); otherwise the literal code is
    // used, e.g. status().is(422).
    if (!specificStatusName.isEmpty()) {
      MatcherType type = (MatcherType) TypeFactory.forClass(proxy.getIsolatedTypes().StatusResultMatchers());
      statusMatcher =
          w.invoke(
              type, specificStatusName, "()Lorg/springframework/test/web/servlet/ResultMatcher;", assertion);

    } else {
      // Emit status matcher to assert that the status code equal to the number we got in the
      // response. No fancy checking :)
      statusMatcher =
          w.invoke(
              TypeFactory.forClass(proxy.getIsolatedTypes().StatusResultMatchers()),
              "is",
              "(I)Lorg/springframework/test/web/servlet/ResultMatcher;",
              assertion,
              w.intLiteral(actualResponse.getStatus()));
    }

    // The first andExpect chains on the act result, and from here on assertion holds the growing
    // chain.
    assertion = addExpectation(w, assertTarget, statusMatcher);

    // A model takes precedence: when it exists, the content type and body are never asserted, even
    // if they were recorded.
    if (actualResponse.getModel() != null) {
      // Assert model size
      MatcherType type = (MatcherType) TypeFactory.forClass(proxy.getIsolatedTypes().ModelResultMatchers());
      // The parameter types of the size matcher are only given when the matcher class declares it
      List<TypeFactory> sizeParameterTypes =
          Reflections.hasMethod(proxy.getIsolatedTypes().ModelResultMatchers(), "size", int.class)
              ? Collections.singletonList(ModelAttributeNames.SIZE)
              : Collections.emptyList();

      // The explicit int parameter type is passed only when ModelResultMatchers declares
      // size(int); otherwise invokeWithParams gets an empty list.
      List<TypeFactory> params =
          sizeParameterTypes;

      // The size counts every entry, including null-valued ones, e.g. a model {user=u, error=null}
      // asserts size 2.
      assertion =
          addExpectation(
              w,
              assertion,
              w.invokeWithParams(
                  type,
                  "size",
                  "(I)Lorg/springframework/test/web/servlet/ResultMatcher;",
                  params,
                  w.invokeStatic(
                      proxy.getIsolatedTypes().MockMvcResultMatchers(),
                      "model",
                      "()Lorg/springframework/test/web/servlet/result/ModelResultMatchers;"),
                  w.intLiteral(actualResponse.getModel().getModelMap().size())));

      // Assert each attribute with a non-null value exists in the model
      List<String> attributesMatchers =
          actualResponse
              .getModel()
              .getModelMap()
              .entrySet()
              .stream()
              .filter(e -> e.getValue() != null)
              .map(Map.Entry::getKey)
              .sorted()
              .collect(Collectors.toList());

      // attributeExists is emitted only when at least one attribute is non-null. Names are sorted,
      // so the order does not depend on map iteration, e.g. {user=u, error=null, id=7} yields
      // attributeExists("id", "user").
      if (!attributesMatchers.isEmpty()) {
        assertion =
            addExpectation(
                w,
                assertion,
                w.invoke(
                    TypeFactory.forClass(proxy.getIsolatedTypes().ModelResultMatchers()),
                    "attributeExists",
                    "([Ljava/lang/String;)Lorg/springframework/test/web/servlet/ResultMatcher;",
                    w.invokeStatic(
                        proxy.getIsolatedTypes().MockMvcResultMatchers(),
                        "model",
                        "()Lorg/springframework/test/web/servlet/result/ModelResultMatchers;"),
                    w.arrayLiteral(
                        ModelAttributeNames.ATTRIBUTE_NAMES,
                        attributesMatchers
                            .stream()
                            .map(w::stringLiteral)
                            .collect(Collectors.toList()))));
      }

    } else if (actualResponse.getContentType() != null) {
      // Content checks apply only when there is no model and a content type was recorded; the type
      // is compared as the recorded string.
      assertion =
          addExpectation(
              w,
              assertion,
              w.invoke(
                  TypeFactory.forClass(proxy.getIsolatedTypes().ContentResultMatchers()),
                  "contentType",
                  "(Ljava/lang/String;)Lorg/springframework/test/web/servlet/ResultMatcher;",
                  w.invokeStatic(
                      proxy.getIsolatedTypes().MockMvcResultMatchers(),
                      "content",
                      "()Lorg/springframework/test/web/servlet/result/ContentResultMatchers;"),
                  w.stringLiteral(actualResponse.getContentType())));

      // The whole response body is matched as one exact string against the recorded content.
      assertion =
          addExpectation(
              w,
              assertion,
              w.invoke(
                  TypeFactory.forClass(proxy.getIsolatedTypes().ContentResultMatchers()),
                  "string",
                  "(Ljava/lang/String;)Lorg/springframework/test/web/servlet/ResultMatcher;",
                  w.invokeStatic(
                      proxy.getIsolatedTypes().MockMvcResultMatchers(),
                      "content",
                      "()Lorg/springframework/test/web/servlet/result/ContentResultMatchers;"),
                  w.stringLiteral(actualResponse.getContent())));
    }

    // Assert view name in response
    if (actualResponse.getView() != null
        && actualResponse.getView().getView() instanceof String) {
      // The view name is asserted only when the view object is a String; any other view object
      // produces no assertion.
      assertion =
          addExpectation(
              w,
              assertion,
              w.invoke(
                  TypeFactory.forClass(proxy.getIsolatedTypes().ViewResultMatchers()),
                  "name",
                  "(Ljava/lang/String;)Lorg/springframework/test/web/servlet/ResultMatcher;",
                  w.invokeStatic(
                      proxy.getIsolatedTypes().MockMvcResultMatchers(),
                      "view",
                      "()Lorg/springframework/test/web/servlet/result/ViewResultMatchers;"),
                  w.stringLiteral((String) actualResponse.getView().getView())));
    }

    // Each cookie adds four chained expectations in a fixed order: value, secure, httpOnly,
    // maxAge. With no cookies, no cookie assertions are added.
    for (Cookie cookie : actualResponse.getCookies()) {
      // The cookie name literal is reused as the first argument of all four matchers.
      CookieHandle cookieHandle = w.stringLiteral(cookie.name());

      assertion = addCookieMatcher(w, cookieHandle, w.stringLiteral(cookie.value()), "Ljava/lang/String;", "value", assertion);
      assertion = addCookieMatcher(w, cookieHandle, w.booleanLiteral(cookie.isSecure()), "Z", "secure", assertion);
      assertion = addCookieMatcher(w, cookieHandle, w.booleanLiteral(cookie.isHttpOnly()), "Z", "httpOnly", assertion);
      assertion = addCookieMatcher(w, cookieHandle, w.intLiteral(cookie.maxAge()), "I", "maxAge", assertion);
    }

    // forwardedUrl and redirectedUrl are static matchers, so they go straight to andExpect without
    // a receiver matcher object.
    if (actualResponse.getForwardedUrl() != null) {
      assertion =
          addExpectation(
              w,
              assertion,
              w.invokeStatic(
                  proxy.getIsolatedTypes().MockMvcResultMatchers(),
                  "forwardedUrl",
                  "(Ljava/lang/String;)Lorg/springframework/test/web/servlet/ResultMatcher;",
                  w.stringLiteral(actualResponse.getForwardedUrl())));
    }

    // This check is independent of forwardedUrl, so both are asserted when both were recorded.
    if (actualResponse.getRedirectedUrl() != null) {
      assertion =
          addExpectation(
              w,
              assertion,
              w.invokeStatic(
                  proxy.getIsolatedTypes().MockMvcResultMatchers(),
                  "redirectedUrl",
                  "(Ljava/lang/String;)Lorg/springframework/test/web/servlet/ResultMatcher;",
                  w.stringLiteral(actualResponse.getRedirectedUrl())));
    }

    // The built test keeps the original method under test and name, and the message is copied
    // afterwards so that any earlier message survives.
    TestCase writtenTest = w.build(original.getMethodUnderTest(), original.getName());
    writtenTest.setMessage(original.getMessage());
    return writtenTest;
  }

  /**
   * Builds cookie().<matchMethodName>(name, value) and chains it onto assertion with andExpect.
   */
  private Expression addCookieMatcher(TestCaseWriter w, CookieHandle ref, CookieHandle val, String valueType, String matchMethodName,
                              Expression assertion) {
    MatcherType type = (MatcherType) TypeFactory.forClass(proxy.getIsolatedTypes().CookieResultMatchers());
    // The descriptor is built from valueType, e.g. "Z" gives
    // (Ljava/lang/String;Z)Lorg/springframework/test/web/servlet/ResultMatcher;.
    String methodSignature = new StringBuilder().append("(Ljava/lang/String;").append(valueType).append(")Lorg/springframework/test/web/servlet/ResultMatcher;").toString();

    return addExpectation(
            w,
            assertion,
            w.invoke(
                    type,
                    matchMethodName,
                    methodSignature,
                    w.invokeStatic(
                            proxy.getIsolatedTypes().MockMvcResultMatchers(),
                            "cookie",
                            "()Lorg/springframework/test/web/servlet/result/CookieResultMatchers;"),
                    ref,
                    val));
  }

  /**
   * Emits assertion.andExpect(matcher) on ResultActions, and the returned expression becomes the
   * receiver of the next expectation. Calls must therefore be made in the order the chain should
   * read. The parameter accepts any matcher, not only a status matcher.
   */
  private ResultActionExpression addExpectation(
      TestCaseWriter w, Expression assertion, MatcherExpression statusMatcher) {
    return w.invokeInstance(
        proxy.getIsolatedTypes().ResultActions(),
        "andExpect",
        "(Lorg/springframework/test/web/servlet/ResultMatcher;)Lorg/springframework/test/web/servlet/ResultActions;",
        assertion,
        statusMatcher);
  }
}
