/*
 * Emits test code that builds and performs MockMvc requests through a TestWriter. A static
 * request-builder factory call starts a request. Calls on the builder then add params, headers,
 * cookies, session attributes, parts or files, and addPerform hands the builder to
 * MockMvc.perform. Each call is identified by a method name plus a JVM descriptor assembled with
 * ASM's Type from the classes IsolatedTypes returns, so the emitted signatures follow those
 * classes. Multipart support is resolved once in the constructor and may stay null, which the
 * upload methods assert against. Every public method casts its TestCaseWriter to TestWriter, so it
 * must be one.
 */
package com.zalviren.fuzztest.mockmvc.request;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.fuzztest.binding.params.CookieParam;
import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.tir.term.core.Term;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.model.ModelAttributeNames;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RequestCallEmitter {
  /**
   * Null until the constructor resolves it; it and the other multipart fields stay null when the
   * multipart classes or constructors are unavailable.
   */
  private com.zalviren.tir.model.types.jvm.ExecutableInvocation multipartFileCtor = null;
  private com.zalviren.tir.model.types.jvm.ExecutableInvocation mockPartCtor = null;
  private com.zalviren.tir.model.types.jvm.TypeFactory multipartRequestBuilder = null;
  private com.zalviren.tir.model.types.jvm.TypeFactory partsCall = null;
  private final IsolatedTypes isolatedTypes;
  /**
   * Resolved once and shared by all instances; turns string content into the byte array that parts
   * and files take.
   */
  private static final com.zalviren.tir.model.types.jvm.ExecutableInvocation getBytesCall;
  private static final com.zalviren.tir.model.types.jvm.ExecutableInvocation valueOfCall;

  static {
    Method getBytesMethod = null;
    Method valueOfMethod = null;
    try {
      getBytesMethod = String.class.getMethod("getBytes");
      // valueOf(Object) is chosen so content of any static type can be converted to a String.
      valueOfMethod = String.class.getMethod("valueOf", Object.class);
    } catch (NoSuchMethodException e) {
      // ignore
    }
    getBytesCall = com.zalviren.tir.model.types.jvm.ExecutableInvocation.create(getBytesMethod);
    valueOfCall = com.zalviren.tir.model.types.jvm.ExecutableInvocation.create(valueOfMethod);
  }

  public RequestCallEmitter(IsolatedTypes types) {
    isolatedTypes = types;
    // The catch abandons the remaining steps, so a failure partway through keeps the fields
    // already set and leaves every later one null; for example, a missing MockPart constructor
    // also leaves partsCall null.
    try {
      multipartRequestBuilder =
              com.zalviren.tir.model.types.jvm.TirMethod.typeOf(isolatedTypes.MockMultipartHttpServletRequestBuilder());
      // Needs the four-argument constructor (String, String, String, byte[]) that addFileUpload
      // invokes; new byte[0].getClass() is byte[].class.
      multipartFileCtor = com.zalviren.tir.model.types.jvm.ExecutableInvocation.create(isolatedTypes
              .MockMultipartFile()
              .getConstructor(
                      String.class, String.class, String.class, new byte[0].getClass()));

      mockPartCtor = com.zalviren.tir.model.types.jvm.ExecutableInvocation.create(
          isolatedTypes.MockPart()
              .getConstructor(
                  String.class, new byte[0].getClass()));

      // Array type used in addPartUpload to wrap the part for the varargs part(...) call.
      partsCall = com.zalviren.tir.model.types.jvm.TypeFactory.arrayOf(isolatedTypes.Part());
    } catch (NoClassDefFoundError | NoSuchMethodException e) {
      // ignore
    }
  }

  /**
   * For a class a.B this returns "La/B;", which the methods below append as the return type of
   * their descriptors.
   */
  private String getRequestBuilderDescriptor() {
    return Type.getDescriptor(this.isolatedTypes.MockHttpServletRequestBuilder());
  }

  private String getMultipartRequestBuilderDescriptor() {
    return Type.getDescriptor(this.isolatedTypes.MockMultipartHttpServletRequestBuilder());
  }

  /**
   * The descriptor declares param(String, String...), and value is passed directly as the array
   * argument, so it must already be a String-array expression.
   */
  final MatcherExpression addParam(
      Expression target, TestWriter testWriter, Expression name, Expression value) {
    return testWriter.callMethod(
        com.zalviren.tir.model.types.jvm.TypeFactory.forClass(this.isolatedTypes.MockHttpServletRequestBuilder()),
        "param",
        "(Ljava/lang/String;[Ljava/lang/String;)" + Type.getDescriptor(isolatedTypes.MockHttpServletRequestBuilder()),
        target,
        name,
        value);
  }

  public final MatcherExpression addHeader(
      TestCaseWriter testCaseWriter, Expression target, Expression headerName, Expression headerValue) {
    // header takes Object... values, so the single value is wrapped in a one-element Object array.
    Expression headerValuesArray =
        ((TestWriter) testCaseWriter).newArray(ModelAttributeNames.OBJECT_ARRAY, headerValue);
    return ((TestWriter) testCaseWriter)
        .callMethod(
            com.zalviren.tir.model.types.jvm.TypeFactory.forClass(this.isolatedTypes.MockHttpServletRequestBuilder()),
            "header",
            "(Ljava/lang/String;[Ljava/lang/Object;)" + getRequestBuilderDescriptor(),
            target,
            headerName,
            headerValuesArray);
  }

  public final MatcherExpression addRequestWithParams(
      TestCaseWriter testCaseWriter,
      String httpMethod,
      String url,
      List<Pair<String, Term>> queryParams) {

    Expression start = ((Expression) ((TestWriter) testCaseWriter).literal(url)).toVariable();
    // Only the term expressions are used and the keys are dropped; they fill the varargs Object[]
    // in list order.
    Expression builderParams =
        queryParams.stream()
            .map(p -> p.second.expression())
            .collect(
                Collectors.collectingAndThen(
                    Collectors.toList(),
                    l -> ((TestWriter) testCaseWriter).newArrayFromList(ModelAttributeNames.OBJECT_ARRAY, l)));

    Class<?> requestBuilderTypeDescriptor = isolatedTypes.MockMvcRequestBuilders();

    // The factory method is named by httpMethod exactly as given; "get" would emit get(url,
    // vars...) with descriptor "(Ljava/lang/String;[Ljava/lang/Object;)" plus the builder
    // descriptor.
    return ((TestWriter) testCaseWriter)
        .callStatic(
            requestBuilderTypeDescriptor,
            httpMethod,
            "(Ljava/lang/String;[Ljava/lang/Object;)" + getRequestBuilderDescriptor(),
            start,
            builderParams);
  }

  public final MatcherExpression addMultipartRequest(
      TestCaseWriter testCaseWriter, String s, List<Pair<String, Term>> queryParams) {
    Expression varRef = ((Expression) ((TestWriter) testCaseWriter).literal(s)).toVariable();
    Expression builderParams =
        queryParams.stream()
            .map(h -> h.second.expression())
            .collect(
                Collectors.collectingAndThen(
                    Collectors.toList(),
                    l -> ((TestWriter) testCaseWriter).newArrayFromList(ModelAttributeNames.OBJECT_ARRAY, l)));

    Class<?> requestBuilderTypeDescriptor = isolatedTypes.MockMvcRequestBuilders();

    // Same shape as addRequestWithParams, but the factory name is always "multipart".
    return ((TestWriter) testCaseWriter)
        .callStatic(
            requestBuilderTypeDescriptor,
            "multipart",
            "(Ljava/lang/String;[Ljava/lang/Object;)" + getRequestBuilderDescriptor(),
            varRef,
            builderParams);
  }

  public final MatcherExpression addPartUpload(
      TestCaseWriter testCaseWriter, Expression requestVarRef, String name, Expression content) {
    // This check runs only when JVM assertions are enabled.
    assert mockPartCtor != null && multipartRequestBuilder != null
        : "Multipart endpoint test dependencies are missing";

    MatcherExpression partVarRef =
        addPart(
            testCaseWriter,
       requestVarRef,
       name,
       content
       );

    // The part is built first and then passed as a one-element Part array to the builder's
    // part(...) method.
    return ((TestWriter) testCaseWriter)
        .callMethod(
            multipartRequestBuilder,
            "part",
            "([Ljavax/servlet/http/Part;)" + getMultipartRequestBuilderDescriptor(),
            requestVarRef,
            ((TestWriter) testCaseWriter).newArray(partsCall, partVarRef));
  }

  private MatcherExpression addPart(
              TestCaseWriter testCaseWriter,
              Expression requestVarRef,
              String name,
              Expression content
  ) {
    ((TestWriter)testCaseWriter).track(content);
    // Non-string content is converted with String.valueOf before its bytes are taken.
    if (!content.getType().equals(ModelAttributeNames.STRING)) {
      content = ((TestWriter)testCaseWriter).invokeStatic(valueOfCall, content);
    }

    // The no-argument String.getBytes() encodes with the platform default charset.
    MatcherExpression bytes = ((TestWriter)testCaseWriter).invokeOn(
            getBytesCall,
            content
    );

    // Emits new MockPart(name, bytes), with the name inlined as a string literal.
    return ((TestWriter)testCaseWriter).construct(
            mockPartCtor,
            Stream.of(
                    ((Expression) ((TestWriter)testCaseWriter).literal(name)).inline(),
                    bytes
            ).toArray(Expression[]::new)
    );
  }

  public final MatcherExpression addFileUpload(
      TestCaseWriter testCaseWriter, Expression requestVarRef, String name, String content) {
    assert multipartFileCtor != null && multipartRequestBuilder != null
        : "Multipart endpoint test dependencies are missing";

    // The content string becomes a literal bound to a variable, and its bytes become the file's
    // payload.
    Expression contentVarRef = ((Expression) ((TestWriter) testCaseWriter).literal(content)).toVariable();
    MatcherExpression contentArray =
        ((TestWriter) testCaseWriter).invokeOn(getBytesCall, contentVarRef);

    // The original filename and content type are fixed, so every uploaded file is labelled a JSON
    // file regardless of its content.
    MatcherExpression file =
        ((TestWriter) testCaseWriter)
            .construct(
                multipartFileCtor,
                ((Expression) ((TestWriter) testCaseWriter).literal(name)).inline(),
                ((Expression) ((TestWriter) testCaseWriter).literal("file.json")).inline(),
                ((Expression) ((TestWriter) testCaseWriter).literal("application/json")).inline(),
                contentArray);

    return ((TestWriter) testCaseWriter)
        .callMethod(
            multipartRequestBuilder,
            "file",
            "(Lorg/springframework/mock/web/MockMultipartFile;)"
                + getMultipartRequestBuilderDescriptor(),
            requestVarRef,
            file);
  }

  public final MatcherExpression addCookie(
      TestCaseWriter testCaseWriter, Expression requestBuilder, ArrayList<Expression> cookies) {
    // All cookies go into a single array of the isolated cookie class, and the descriptor's one
    // parameter is that class's array type, followed by the builder descriptor.
    MatcherExpression cookieVar =
        ((TestWriter) testCaseWriter)
            .callMethod(
                com.zalviren.tir.model.types.jvm.TypeFactory.forClass(
                    this.isolatedTypes.MockHttpServletRequestBuilder()),
                "cookie",
                "("
                    + Type.getDescriptor(
                    Array.newInstance(isolatedTypes.getCookieClass(), 0).getClass())
                    + ")"
                    + getRequestBuilderDescriptor(),
                requestBuilder,
                ((TestWriter) testCaseWriter)
                    .newArrayFromList(
                        com.zalviren.tir.model.types.jvm.TypeFactory.forClass(
                            isolatedTypes.getCookieClass()),
                        cookies));

    return cookieVar;
  }

  public final MatcherExpression addSessionAttribute(
      TestCaseWriter testCaseWriter, Expression requestBuilder, String name, Expression value) {
    Expression keyVar = ((Expression) ((TestWriter) testCaseWriter).literal(name)).toVariable();
    // The descriptor resolves to "(Ljava/lang/String;Ljava/lang/Object;)" followed by the builder
    // descriptor; the attribute name is emitted as a literal bound to a variable.
    MatcherExpression sessionAttrVar =
        ((TestWriter) testCaseWriter)
            .callMethod(
                com.zalviren.tir.model.types.jvm.TypeFactory.forClass(
                    this.isolatedTypes.MockHttpServletRequestBuilder()),
                "sessionAttr",
                Type.getMethodDescriptor(
                    Type.getType(getRequestBuilderDescriptor()),
                    Type.getType(String.class),
                    Type.getType(Object.class)),
                requestBuilder,
                keyVar,
                value);

    return sessionAttrVar;
  }

  public final MatcherExpression addPerform(
      TestCaseWriter testCaseWriter, Expression request, MatcherExpression mockMvc) {
    // mockMvc is the receiver and request the single RequestBuilder argument; the emitted call
    // yields ResultActions.
    return ((TestWriter) testCaseWriter)
        .callMethod(
            com.zalviren.tir.model.types.jvm.TypeFactory.forClass(this.isolatedTypes.MockMvc()),
            "perform",
            "("
                + Type.getDescriptor(this.isolatedTypes.RequestBuilder())
                + ")"
                + Type.getDescriptor(this.isolatedTypes.ResultActions()),
            mockMvc,
            request);
  }
}
