/*
 * Produces ExecutableInvocation descriptions of the WebTestClient, UriComponentsBuilder and
 * Reactor calls that a generated test chains to send a request and check its response. Each target
 * method is a static MethodIdentifier made of a binary class name, a method name and a JVM
 * descriptor; each factory resolves the declaring class through the ClassLoaderTypes given to the
 * constructor and parses parameter types from the descriptor with its class loader, so those
 * classes must be loadable there. Receivers come either from newMethodCall, without type
 * arguments, or from newInstanceCall, parameterised with RequestHeadersSpec; factories taking a
 * TypeFactory put it among the receiver's type arguments or in the final list.
 */
package com.zalviren.fuzztest.spring.replay;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.framework.Reactor;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ClassType;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.Collections;

/**
 * Class to build the necessary calls for interacting with WebTestClient.
 */
public final class WebTestClientCalls {

  /**
   * Supplies both class resolution and the class loader for descriptor parsing; it is the only
   * instance state, so one instance can build any number of invocations.
   */
  private final ClassLoaderTypes context;
  private static final ClassName webTestClientType =
      new ClassName("org.springframework.test.web.reactive.server", "WebTestClient");
  /**
   * The spec types are created with WebTestClient as their enclosing class; the hand-written
   * descriptors below spell the same types as WebTestClient$RequestHeadersSpec.
   */
  private static final ClassName requestHeadersUriSpecType =
      new ClassName(webTestClientType.getPackageName(), webTestClientType, "RequestHeadersUriSpec");
  private static final ClassName requestHeadersSpecType =
      new ClassName(webTestClientType.getPackageName(), webTestClientType, "RequestHeadersSpec");
  private static final ClassName requestBodyUriSpecType =
      new ClassName(webTestClientType.getPackageName(), webTestClientType, "RequestBodyUriSpec");
  private static final ClassName requestBodySpecType =
      new ClassName(webTestClientType.getPackageName(), webTestClientType, "RequestBodySpec");
  private static final ClassName uriSpecType =
      new ClassName(webTestClientType.getPackageName(), webTestClientType, "UriSpec");
  private static final ClassName responseSpecType =
      new ClassName(webTestClientType.getPackageName(), webTestClientType, "ResponseSpec");
  /**
   * StatusAssertions, FluxExchangeResult, MediaType and the UriComponents types are top-level
   * classes, so they take no enclosing class.
   */
  private static final ClassName statusAssertionsType =
      new ClassName("org.springframework.test.web.reactive.server", "StatusAssertions");
  private static final ClassName fluxExchangeResultType =
      new ClassName("org.springframework.test.web.reactive.server", "FluxExchangeResult");
  private static final ClassName mediaTypeType =
      new ClassName("org.springframework.http", "MediaType");
  private static final ClassName uriComponentsType =
      new ClassName("org.springframework.web.util", "UriComponents");
  private static final ClassName uriComponentsBuilderType =
      new ClassName("org.springframework.web.util", "UriComponentsBuilder");

  /**
   * Each descriptor has the JVM form of parameter descriptors in parentheses followed by the
   * return descriptor; for example contentType takes one MediaType and returns RequestBodySpec.
   */
  private static final MethodIdentifier contentTypeMethod = MethodIdentifier.of(requestBodySpecType.getBinaryClassName(), "contentType", "(" + mediaTypeType.getTypeDescriptor() + ")" + requestBodySpecType.getTypeDescriptor());
  /**
   * body takes an Object and a Class, the two descriptors concatenated inside the parentheses.
   */
  private static final MethodIdentifier bodyMethod = MethodIdentifier.of(requestBodySpecType.getBinaryClassName(), "body", "(" + ClassName.of(Object.class).getTypeDescriptor() + ClassName.of(Class.class).getTypeDescriptor() +")" + requestHeadersSpecType.getTypeDescriptor());
  /**
   * getResponseBody returns a Flux, whose blockFirst is declared to return Object; the element
   * type is supplied later as a type argument.
   */
  private static final MethodIdentifier getResponseBodyMethod = MethodIdentifier.of(fluxExchangeResultType.getBinaryClassName(), "getResponseBody", "()" + Reactor.FLUX.getTypeDescriptor());
  private static final MethodIdentifier blockFirstMethod = MethodIdentifier.of(Reactor.FLUX.getBinaryClassName(), "blockFirst", "()" + ClassName.of(Object.class).getTypeDescriptor());

  /**
   * The return types in these descriptors link the chain a test is built from: exchange gives a
   * ResponseSpec, expectStatus a StatusAssertions, isOk a ResponseSpec again, and returnResult on
   * that a FluxExchangeResult.
   */
  private static final MethodIdentifier exchangeMethod = MethodIdentifier.of(requestHeadersSpecType.getBinaryClassName(),"exchange", "()" + responseSpecType.getTypeDescriptor());
  private static final MethodIdentifier cookieMethod = MethodIdentifier.of(requestHeadersSpecType.getBinaryClassName(), "cookie", "(Ljava/lang/String;Ljava/lang/String;)Lorg/springframework/test/web/reactive/server/WebTestClient$RequestHeadersSpec;");
  /**
   * The '[' before Ljava/lang/String; marks an array, the JVM form of the varargs header values;
   * uri's [Ljava/lang/Object; likewise holds its varargs URI variables.
   */
  private static final MethodIdentifier headerMethod = MethodIdentifier.of(requestHeadersSpecType.getBinaryClassName(), "header", "(Ljava/lang/String;[Ljava/lang/String;)Lorg/springframework/test/web/reactive/server/WebTestClient$RequestHeadersSpec;");
  private static final MethodIdentifier uriMethod = MethodIdentifier.of(uriSpecType.getBinaryClassName(), "uri", "(Ljava/lang/String;[Ljava/lang/Object;)Lorg/springframework/test/web/reactive/server/WebTestClient$RequestHeadersSpec;");
  private static final MethodIdentifier expectStatusMethod = MethodIdentifier.of(responseSpecType.getBinaryClassName(),"expectStatus", "()" + statusAssertionsType.getTypeDescriptor());

  private static final MethodIdentifier returnResultMethod = MethodIdentifier.of(responseSpecType.getBinaryClassName(), "returnResult", "("+ClassName.of(Class.class).getTypeDescriptor()+")" + fluxExchangeResultType.getTypeDescriptor());
  private static final MethodIdentifier isOkMethod = MethodIdentifier.of(statusAssertionsType.getBinaryClassName(), "isOk", "()" + responseSpecType.getTypeDescriptor());
  
  /**
   * The return type recorded here decides which spec the next generated call is typed against: get
   * and delete yield the headers spec, the other verbs the body spec.
   */
  private static final MethodIdentifier getMethod = MethodIdentifier.of(webTestClientType.getBinaryClassName(), "get", "()" + requestHeadersUriSpecType.getTypeDescriptor());
  private static final MethodIdentifier postMethod = MethodIdentifier.of(webTestClientType.getBinaryClassName(), "post", "()" + requestBodyUriSpecType.getTypeDescriptor());
  private static final MethodIdentifier deleteMethod = MethodIdentifier.of(webTestClientType.getBinaryClassName(), "delete", "()" + requestHeadersUriSpecType.getTypeDescriptor());
  private static final MethodIdentifier patchMethod = MethodIdentifier.of(webTestClientType.getBinaryClassName(), "patch", "()" + requestBodyUriSpecType.getTypeDescriptor());
  private static final MethodIdentifier putMethod = MethodIdentifier.of(webTestClientType.getBinaryClassName(), "put", "()" + requestBodyUriSpecType.getTypeDescriptor());

  private static final MethodIdentifier fromPathMethod = MethodIdentifier.of(uriComponentsBuilderType.getBinaryClassName(), "fromPath", "(" + ClassName.of(String.class).getTypeDescriptor() +")" + uriComponentsBuilderType.getTypeDescriptor());
  /**
   * Concatenating "[" with the Object descriptor gives [Ljava/lang/Object;, so queryParam takes a
   * name and an Object array of values.
   */
  private static final MethodIdentifier queryParamMethod = MethodIdentifier.of(uriComponentsBuilderType.getBinaryClassName(), "queryParam", "(" + ClassName.of(String.class).getTypeDescriptor() + "[" + ClassName.of(Object.class).getTypeDescriptor() +")" + uriComponentsBuilderType.getTypeDescriptor());
  /**
   * fromPath and queryParam return the builder, build turns it into UriComponents, and toUriString
   * gives the String that uri takes.
   */
  private static final MethodIdentifier buildMethod = MethodIdentifier.of(uriComponentsBuilderType.getBinaryClassName(), "build", "()" + uriComponentsType.getTypeDescriptor());

  private static final MethodIdentifier toUriStringMethod = MethodIdentifier.of(uriComponentsType.getBinaryClassName(), "toUriString", "()" + ClassName.of(String.class).getTypeDescriptor());

  public WebTestClientCalls(ClassLoaderTypes context) {
    this.context = context;
  }

  /**
   * Loads WebTestClient by qualified name through the context's class loader; a missing class
   * becomes an unchecked IllegalStateException, since the scenario is expected to have been
   * checked for it already.
   */
  public ClassType webTestClientClass() {
    try {
      return TirMethod.typeOf(context.getClassLoader().loadClass(webTestClientType.getQualifiedClassName()));
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException("Environment checks should ensure web test client can be loaded from this scenario");
    }
  }

  /**
   * Loads MediaType the same way, with the same unchecked failure.
   */
  public ClassType mediaTypeClass() {
    try {
      return TirMethod.typeOf(context.getClassLoader().loadClass(mediaTypeType.getQualifiedClassName()));
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException("Environment checks should ensure web test client can be loaded from this scenario");
    }
  }
  
  /**
   * get, post, delete, patch and put differ only in the MethodIdentifier handed to newMethodCall.
   */
  public ExecutableInvocation getCall() {
    return newMethodCall(getMethod);
  }

  public ExecutableInvocation postCall() {
    return newMethodCall(postMethod);
  }

  public ExecutableInvocation deleteCall() {
    return newMethodCall(deleteMethod);
  }

  public ExecutableInvocation patchCall() {
    return newMethodCall(patchMethod);
  }

  public ExecutableInvocation putCall() {
    return newMethodCall(putMethod);
  }

  // Receiver type for the generic request specs, parameterised with the raw request headers spec:
  // a "?" argument (or none) makes the calls return a wildcard (or type variable), on which the
  // source writer can call no method
  private TirMethod newInstanceCall(String className) {
    TirMethod methodCall = TirMethod.of(context.resolveClass(className), new TypeFactory[] {
        TirMethod.typeOf(context.resolveClass(requestHeadersSpecType.getBinaryClassName()))});
    return methodCall;
  }

  public ExecutableInvocation uriCall() {
    // uri, exchange, cookie and header use the parameterised receiver; the other factories use
    // newMethodCall's receiver without type arguments.
    TirMethod methodCall = newInstanceCall(uriMethod.getClassName());
    // Parameter types are parsed from uri's descriptor, here String and Object[], and the final
    // list is empty as in most factories.
    return ExecutableInvocation.of(methodCall, uriMethod.methodName, com.zalviren.cover.commons.reflect.ReflectionUtils.getParameterTypesFromDescriptor(uriMethod.descriptor, context.getClassLoader()), Collections
        .emptyList());
  }

  /**
   * exchange takes no parameters, so the parsed parameter list is empty; its receiver is the
   * parameterised spec, as for uri.
   */
  public ExecutableInvocation exchangeCall() {
    TirMethod methodCall = newInstanceCall(exchangeMethod.getClassName());
    return ExecutableInvocation.of(methodCall, exchangeMethod.methodName, com.zalviren.cover.commons.reflect.ReflectionUtils.getParameterTypesFromDescriptor(exchangeMethod.descriptor, context.getClassLoader()), Collections
        .emptyList());
  }

  public ExecutableInvocation expectStatusCall() {
    return newMethodCall(expectStatusMethod);
  }

  public ExecutableInvocation isOkCall() {
    return newMethodCall(isOkMethod);
  }
  
  /**
   * returnResult and constantCall are the only factories passing a non-empty final list, the given
   * type, which fits returnResult's generic Class<T> parameter; the receiver gets no type
   * arguments.
   */
  public ExecutableInvocation returnResultCall(TypeFactory returnType) {
    TirMethod methodCall = TirMethod.of(context.resolveClass(returnResultMethod.getClassName()), new TypeFactory[] {});
    return ExecutableInvocation.of(methodCall, returnResultMethod.methodName, com.zalviren.cover.commons.reflect.ReflectionUtils.getParameterTypesFromDescriptor(returnResultMethod.descriptor, context.getClassLoader()), Collections
        .singletonList(returnType));
  }

  public ExecutableInvocation getResponseBodyCall(TypeFactory returnType) {
    // FluxExchangeResult is generic in the body type, so here returnType becomes the receiver's
    // one type argument instead of going into the final list.
    TirMethod methodCall = TirMethod.of(context.resolveClass(getResponseBodyMethod.getClassName()), new TypeFactory[] {returnType});
    return ExecutableInvocation.of(methodCall, getResponseBodyMethod.methodName, com.zalviren.cover.commons.reflect.ReflectionUtils.getParameterTypesFromDescriptor(getResponseBodyMethod.descriptor, context.getClassLoader()), Collections
        .emptyList());
  }

  /**
   * The first element of the body, Flux<returnType>.blockFirst(), which the test asserts on.
   */
  public ExecutableInvocation blockFirstCall(TypeFactory returnType) {
    // As in getResponseBodyCall, returnType goes into the receiver's type arguments, and the final
    // list stays empty.
    TirMethod methodCall = TirMethod.of(context.resolveClass(blockFirstMethod.getClassName()), new TypeFactory[] {returnType});
    return ExecutableInvocation.of(methodCall, blockFirstMethod.methodName, com.zalviren.cover.commons.reflect.ReflectionUtils.getParameterTypesFromDescriptor(blockFirstMethod.descriptor, context.getClassLoader()), Collections
        .emptyList());
  }

  public ExecutableInvocation contentTypeCall() {
    return newMethodCall(contentTypeMethod);
  }

  /**
   * body is resolved on RequestBodySpec without type arguments, unlike cookie and header, which
   * use newInstanceCall.
   */
  public ExecutableInvocation bodyCall() {
    return newMethodCall(bodyMethod);
  }

  public ExecutableInvocation cookieCall() {
    // cookie takes a name and a value, both String, per its descriptor.
    TirMethod methodCall = newInstanceCall(cookieMethod.getClassName());
    return ExecutableInvocation.of(methodCall, cookieMethod.methodName, com.zalviren.cover.commons.reflect.ReflectionUtils.getParameterTypesFromDescriptor(cookieMethod.descriptor, context.getClassLoader()), Collections
        .emptyList());
  }

  public ExecutableInvocation headerCall() {
    // header takes a name and a String array of values.
    TirMethod methodCall = newInstanceCall(headerMethod.getClassName());
    return ExecutableInvocation.of(methodCall, headerMethod.methodName, com.zalviren.cover.commons.reflect.ReflectionUtils.getParameterTypesFromDescriptor(headerMethod.descriptor, context.getClassLoader()), Collections
        .emptyList());
  }

  public ExecutableInvocation constantCall(TypeFactory value) {
    // Unlike the other factories, the receiver comes from TirMethod.typeOf on the class
    // Reactor.MONO_JUST names, and value is passed in the final list.
    TirMethod methodCall = TirMethod.typeOf(context.resolveClass(Reactor.MONO_JUST.getClassName()));
    return ExecutableInvocation.of(methodCall, Reactor.MONO_JUST.methodName, com.zalviren.cover.commons.reflect.ReflectionUtils.getParameterTypesFromDescriptor(Reactor.MONO_JUST.descriptor, context.getClassLoader()), Collections
        .singletonList(value));
  }
  
  /**
   * fromPath takes the path String; the builder it returns is what queryParam and build are called
   * on.
   */
  public ExecutableInvocation fromPathCall() {
    return newMethodCall(fromPathMethod);
  }

  public ExecutableInvocation queryParamCall() {
    return newMethodCall(queryParamMethod);
  }

  public ExecutableInvocation buildCall() {
    return newMethodCall(buildMethod);
  }

  public ExecutableInvocation toUriStringCall() {
    return newMethodCall(toUriStringMethod);
  }

  /**
   * Shared by most factories: resolves the declaring class with an empty type-argument array,
   * parses parameter types from the descriptor and passes an empty final list; resolution goes
   * through context on each call, with nothing cached.
   */
  private ExecutableInvocation newMethodCall(MethodIdentifier method) {
    TirMethod methodCall = TirMethod.of(context.resolveClass(method.getClassName()), new TypeFactory[] {});
    return ExecutableInvocation.of(methodCall, method.methodName, com.zalviren.cover.commons.reflect.ReflectionUtils.getParameterTypesFromDescriptor(method.descriptor, context.getClassLoader()), Collections.emptyList());
  }
}
