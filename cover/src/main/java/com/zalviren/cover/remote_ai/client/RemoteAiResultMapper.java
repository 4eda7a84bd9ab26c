/*
 * Turns a remote AI response into test cases aimed at one target method. It resolves that method
 * from the group's representative method through the type context's class loader. It rewrites the
 * response text into the target class's package, then splits it into separate test method sources.
 * Each source becomes one TestCase built by its own TestBuilder. The resolution and the rewrite
 * run again on every call.
 */
package com.zalviren.cover.remote_ai.client;

import com.zalviren.cover.classloading.ClassLoaderSource;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.remote_ai.client.rewrite.AiResponseRewriter;
import com.zalviren.cover.remote_ai.client.rewrite.SourceRewriter;
import com.zalviren.tir.BuilderContext;
import com.zalviren.tir.ExpressionFactory;
import com.zalviren.tir.TestBuilder;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestMethod;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.expression.invocation.InvocationOption;
import com.zalviren.tir.TestMetadata;
import com.zalviren.tir.types.KnownTypes;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.type.TypeArgument;
import com.zalviren.tir.types.resolution.MethodResolver;
import com.zalviren.tir.TypeContext;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Maps a {@link RemoteAiResponse} into {@link TestCase}s, each built against the method resolved
 * from the representative method of the supplied {@link MethodGroup}.
 */
public class RemoteAiResultMapper {
  private static final Logger LOGGER = LoggerFactory.getLogger(RemoteAiResultMapper.class);

  private final Configuration configuration;
  private final ClassLoaderSource classLoaderSource;
  private final TypeContext typeContext;
  private final MethodResolver methodResolver;
  /**
   * Only its representative method is used. The group is kept so that the method can be resolved
   * again on each call.
   */
  private final MethodGroup representativeMethod;

  public RemoteAiResultMapper(
      Configuration configuration,
      ClassLoaderSource classLoaderSource,
      TypeContext typeContext,
      MethodResolver methodResolver,
      MethodGroup representativeMethod) {
    this.configuration = configuration;
    this.classLoaderSource = classLoaderSource;
    this.typeContext = typeContext;
    this.methodResolver = methodResolver;
    this.representativeMethod = representativeMethod;
  }

  /**
   * Returns one TestCase per extracted test method source, in extraction order. If no sources are
   * extracted, the list is empty.
   */
  public final List<TestCase> toTestCases(RemoteAiResponse response) {
    // The declaring class is loaded through the type context's class loader and resolved first.
    // The method is then resolved within that class with an empty type-argument array.
    ExecutableTerm targetMethod =
        methodResolver.resolveMethod(
            methodResolver.resolveClass(
                representativeMethod
                    .getRepresentativeMethod()
                    .getClass(typeContext.getClassLoader())),
            representativeMethod.getRepresentativeMethod().toExecutable(typeContext.getClassLoader()),
            new TypeArgument[0]);

    // The response text is rewritten first, into the package of the target method's class,
    // and only then split into test method sources.
    List<String> testMethodSources =
        SourceRewriter.extractTestMethods(
            AiResponseRewriter.rewrite(
                response.getResponseText(),
                targetMethod.getDeclaringClass().getClassName().getPackageName(),
                configuration,
                classLoaderSource));

    return testMethodSources.stream().map(
                      method -> {
                        // A fresh builder per source keeps state built for one test out of the
                        // next.
                        TestBuilder builder = TestBuilder.create(BuilderContext.of(typeContext));
                        // The whole method source is held as a string literal. The test body is a
                        // single invocation on it of String.toString with descriptor
                        // ()Ljava/lang/String;.
                        Expression stringLiteral =
                            ((ExpressionFactory) builder).stringLiteral(method);

                        TestMethod testCase =
                            builder.buildTest(
                                targetMethod,
                                Collections.singletonList(
                                    ((ExpressionFactory) builder).invokeMethod(
                                        KnownTypes.STRING,
                                        "toString",
                                        "()Ljava/lang/String;",
                                        stringLiteral,
                                        new InvocationOption[0])));
                        // Each case gets a newly constructed TestMetadata rather than shared
                        // metadata.
                        return new TestCase(testCase, new TestMetadata());
                      })
                  .collect(Collectors.toList())
    ;
  }
}
